/*
 * Describes one map layer: a name, flags for enabled and cache, line and fill colour names, and an
 * optional MapSource that supplies its data. The loaded and dispose methods pass the lifecycle on
 * to the map source, and copyAttrs writes only the layer's own attributes. shallowCopy copies just
 * those attributes and leaves out the map source, whereas deepCopy also gives the copy a deepCopy
 * of the map source.
 */
package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Layer
    implements   IBean
{
    private static ElxLoggerJ   m_Log = ElxLoggerJ.getLogger(Layer.class);
    /**
     * Set only by loaded().
     */
    protected boolean   m_IsLoaded;
    

    protected static void logError(String msg) { m_Log.error(msg); }
    protected static void logError(String msg, Throwable t) { m_Log.error(msg, t); }
    protected static void logInfo(String msg) { m_Log.info(msg); }
    /**
     * Returns false for any property name.
     */
    public static boolean isHidden(String propName) { return false; }
        
    //========================== instance data
    protected MapSource     m_MapSource;
    protected String        m_Name;
    protected boolean       m_Enabled;
    protected boolean       m_Cache;
    protected String        m_LineColor;
    protected String        m_FillColor;

//========================== constructors/finalizers
    public Layer() {
        // The defaults (enabled, cached, "Black" lines, "Blue" fill) remain for any attribute left
        // out of the parsed element; the map source starts as null.
        m_Enabled = true;
        m_Cache = true;
        m_LineColor = "Black";
        m_FillColor = "Blue";
    }

//========================== XML input/output support
    public String getTagName() {
        return "layer";
    }

    /**
     * The layer marks itself loaded first, then forwards the call to its map source if one is
     * attached.
     */
    public void loaded() {
        m_IsLoaded = true;
        if (m_MapSource != null)
            m_MapSource.loaded();
    }
    
    /**
     * After disposing the map source, the reference is cleared, so a second dispose call does
     * nothing.
     */
    public void dispose() {
        if (m_MapSource != null) {
            if (m_MapSource != null)
                m_MapSource.dispose();
            m_MapSource = null;
        }
    }
    
    /**
     * Only the scalar attributes are written here; the map source is not included in the element.
     */
    public void copyAttrs(Element element) {
        if (m_Name != null)
            element.setAttribute("name", m_Name);
        element.setAttribute("enabled", (m_Enabled) ? "Yes":"No");
        element.setAttribute("cache", (m_Cache) ? "Yes":"No");
        if (m_LineColor != null)
            element.setAttribute("line-color", m_LineColor);
        if (m_FillColor != null)
            element.setAttribute("fill-color", m_FillColor);
    }

//========================== copying
    /**
     * Do a shallow copy of this object.
     */
    public Object shallowCopy() throws java.lang.InstantiationException, java.lang.IllegalAccessException {
        // The map source is not copied, so the returned layer has none (its constructor leaves it
        // null) until setMapSource is called.
        Layer newObj = (Layer)getClass().newInstance();
        newObj.m_Name                               = m_Name;
        newObj.m_Enabled                            = m_Enabled;
        newObj.m_Cache                              = m_Cache;
        newObj.m_LineColor                          = m_LineColor;
        newObj.m_FillColor                          = m_FillColor;
        return newObj;
    }
    
    /*
     * Property getters/setters
     */

    public MapSource getMapSource() {
        return m_MapSource;
    }
    /**
     * Replaces any existing map source without disposing it.
     */
    public void setMapSource(MapSource toSet) {
        m_MapSource = toSet;
    }

    public String getName() {
        return m_Name;
    }
    public void setName(String toSet) {
        m_Name = toSet;
    }

    public boolean isEnabled() {
        return m_Enabled;
    }
    public void setEnabled(boolean toSet) {
        m_Enabled = toSet;
    }

    public boolean isCache() {
        return m_Cache;
    }
    public void setCache(boolean toSet) {
        m_Cache = toSet;
    }

    public String getLineColor() {
        return m_LineColor;
    }
    public void setLineColor(String toSet) {
        m_LineColor = toSet;
    }

    public String getFillColor() {
        return m_FillColor;
    }
    public void setFillColor(String toSet) {
        m_FillColor = toSet;
    }

/*************************************** deep copy methods ***********************************/

    /**
     * Do a deep copy of this object.
     */
    public Layer deepCopy() {
        // Always builds a plain Layer, even when called on a subclass.
        Layer newObj = new Layer();
        copyInto(newObj);
        return newObj;
    }

    /**
     * Used internally.
     */
    protected void copyInto( Layer newObj) {
        newObj.m_Name                               = m_Name;
        newObj.m_Enabled                            = m_Enabled;
        newObj.m_Cache                              = m_Cache;
        newObj.m_LineColor                          = m_LineColor;
        newObj.m_FillColor                          = m_FillColor;
        // The copy gets its own deepCopy of the map source rather than sharing the original's; if
        // the source is null, the copy's stays null.
        if (m_MapSource != null)
            newObj.m_MapSource = m_MapSource.deepCopy();
    }
}
