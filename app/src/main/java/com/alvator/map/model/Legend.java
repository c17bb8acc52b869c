/*
 * Holds the settings of a map legend (location, type, sort order, border and background colors and
 * a continuous-range flag) together with a Font and a Format child that it owns. The constructor
 * creates both children, loaded() marks the legend and forwards to them, and dispose() releases
 * them and sets them to null. copyAttrs writes the settings onto an XML element, and the two copy
 * methods differ in how they treat the children: shallowCopy copies only the six settings, while
 * deepCopy also deep-copies Font and Format through copyInto.
 */
package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/** 
 *  The java bean associated with the legend tag.
 */

public
class Legend implements IBean
{
    /**
     * One logger is shared by every Legend and is reached only through the static log helpers
     * below.
     */
    private static ElxLoggerJ 	m_Log = 
	ElxLoggerJ.getLogger(Legend.class);
    /**
     * Set by loaded() and not cleared anywhere in this class.
     */
    protected boolean                   m_IsLoaded;

    protected static void logError(String msg) {
        m_Log.error(msg);
    }
    protected static void logError(String msg, Throwable e) {
        m_Log.error(msg, e);
    }
    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }

    public static boolean isHidden(String methodName) {
        return false;
    }


    /**
     * These values match the field defaults below, but the setters accept any string and do not
     * check against them.
     */
    public static final String TYPE_DISCRETE = "Discrete";
    public static final String TYPE_CONTINUOUS = "Continuous";

    public static final String SORT_ASCENDING = "Ascending";
    public static final String SORT_DESCENDING = "Descending";
    public static final String SORT_NONE = "None";
    
    public
    Legend()
    {
	// Because the children are made here, a fresh legend, including one made by shallowCopy, has a
	// non-null Font and Format until dispose() or a setter replaces them.
	m_Font = new Font();
	m_Format = new Format();
    }
    
    public String
    getTagName()
    {
        return "legend"; 
    }


    public void
    loaded()
    {
	// The flag is set before the children are told, so it is already true while they run their own
	// loaded().
	m_IsLoaded = true;

        if(m_Font != null)
            m_Font.loaded();

        if(m_Format != null)
            m_Format.loaded();

    }

    public void
    dispose()
    {
        // After the child is disposed the field is nulled, so a second dispose() skips it and
        // getFont() returns null.
        if(m_Font != null) {
            if(m_Font != null) {
                m_Font.dispose();
	    }
            
            m_Font = null;
        }


        if(m_Format != null) {
            if(m_Format != null) {
                m_Format.dispose();
	    }
            
            m_Format = null;
        }


    }

    /**
     * Only a null setting is skipped. The defaults are non-null, so an untouched legend writes all
     * five strings. For example, after setSort(null) the element gets no sort attribute, and the
     * default false flag is written as continuous-range="No".
     */
    public void
    copyAttrs(Element e)
    {

        if(m_Location != null) {
            e.setAttribute("location", 
                                          m_Location);
	}


        if(m_Type != null) {
            e.setAttribute("type", 
                                          m_Type);
	}


        if(m_Sort != null) {
            e.setAttribute("sort", 
                                          m_Sort);
	}


        if(m_BorderColor != null) {
            e.setAttribute("border-color", 
                                          m_BorderColor);
	}


        if(m_BackgroundColor != null) {
            e.setAttribute("background-color", 
                                          m_BackgroundColor);
	}

        e.setAttribute("continuous-range", 
                                           m_ContinuousRange ? "Yes" : "No");

    }

    public Object
    shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        // getClass() keeps a subclass's type but needs its public no-argument constructor. The
        // copy runs that constructor, so it gets new default Font and Format objects instead of
        // this legend's.
        Legend obj = (Legend)getClass().newInstance();
        
        obj.m_Location = m_Location;
        obj.m_Type = m_Type;
        obj.m_Sort = m_Sort;
        obj.m_BorderColor = m_BorderColor;
        obj.m_BackgroundColor = m_BackgroundColor;
        obj.m_ContinuousRange = m_ContinuousRange;


        return obj;
    }

    /**
     * Owned child. It is null after dispose() and is never shared by deepCopy.
     */
    protected  Font m_Font;
    public Font
    getFont()
    {
        return m_Font;
    }

    public void
    setFont(Font newFont)
    {
        m_Font = newFont;
    }

    protected  Format m_Format;
    public Format
    getFormat()
    {
        return m_Format;
    }

    public void
    setFormat(Format newFormat)
    {
        m_Format = newFormat;
    }

    /**
     * A setter may store null here, for example when the parser finds no such attribute. Both
     * writers then omit the attribute instead of writing the default.
     */
    protected  String m_Location = "None";
    public String
    getLocation()
    {
        return m_Location;
    }

    public void
    setLocation(String newLocation)
    {
        m_Location = newLocation;
        
    }

    protected  String m_Type = "Discrete";
    public String
    getType()
    {
        return m_Type;
    }

    public void
    setType(String newType)
    {
        m_Type = newType;
        
    }

    protected  String m_Sort = "Ascending";
    public String
    getSort()
    {
        return m_Sort;
    }

    public void
    setSort(String newSort)
    {
        m_Sort = newSort;
        
    }

    protected  String m_BorderColor = "Black";
    public String
    getBorderColor()
    {
        return m_BorderColor;
    }

    public void
    setBorderColor(String newBorderColor)
    {
        m_BorderColor = newBorderColor;
        
    }

    protected  String m_BackgroundColor = "White";
    public String
    getBackgroundColor()
    {
        return m_BackgroundColor;
    }

    public void
    setBackgroundColor(String newBackgroundColor)
    {
        m_BackgroundColor = newBackgroundColor;
        
    }

    /**
     * Defaults to false, which both writers emit as "No".
     */
    protected  boolean m_ContinuousRange;
    public boolean
    isContinuousRange()
    {
        return m_ContinuousRange;
    }

    public void
    setContinuousRange(boolean newValue)
    {
        m_ContinuousRange = newValue;
        
    }

    public Legend
    deepCopy()
    {
        // Always builds a base Legend, even when called on a subclass. If this legend's children
        // are null, for example after dispose(), the copy keeps the defaults its constructor made.
        Legend obj = new Legend();
        copyInto(obj);
        return obj;
    }

    /**
     * Strings are immutable, so sharing them is enough. Only the children need their own deepCopy.
     */
    protected void
    copyInto(Legend obj)
    {
        obj.m_Location = m_Location;
        obj.m_Type = m_Type;
        obj.m_Sort = m_Sort;
        obj.m_BorderColor = m_BorderColor;
        obj.m_BackgroundColor = m_BackgroundColor;
        obj.m_ContinuousRange = m_ContinuousRange;


        if(m_Font != null) {
            obj.m_Font = m_Font.deepCopy();
	}


        if(m_Format != null) {
            obj.m_Format = m_Format.deepCopy();
	}


    }






} // Legend
