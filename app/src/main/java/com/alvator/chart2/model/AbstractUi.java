/*
 * Abstract chart UI bean with a plot background string and a map of parameters keyed by each
 * parameter's key. The load, dispose and deep-copy operations all pass through to every parameter.
 * Exporting writes the background as an attribute.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.sax.IBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractUi implements IBean
{
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AbstractUi.class);

    protected static void logError(String aStr)
    {
        m_Log.error(aStr);
    }
    protected static void logError(String aStr, Throwable aExc)
    {
        m_Log.error(aStr, aExc);
    }
    protected static void logInfo(String aStr)
    {
        m_Log.info(aStr);
    }
    public static boolean isHidden(String aId)
    {
        return false;
    }

    @Override
    public String getTagName()
    {
        return "abstract-ui";
    }

    @Override
    public void loaded()
    {
        m_IsLoaded = true;
        
            // Every stored parameter is marked loaded along with this bean.
            for (IBean sub : m_Parameters.values())
                sub.loaded();
    }

    @Override
    public void dispose()
    {
            if (m_Parameters != null)
            {
                for (IBean sub : m_Parameters.values())
                    sub.dispose();
            }            
        // The map is released after each parameter has been disposed.
        m_Parameters = null;
    }

    protected boolean m_IsLoaded;

    public void copyAttrs(Element e)
    {
        
        if (m_PlotBackground != null)
            e.setAttribute("plot-background", m_PlotBackground);        
    }

    /**
     * Copies only the plot background. The new instance keeps the empty parameter map its field
     * initializer creates.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        AbstractUi obj = (AbstractUi)getClass().newInstance();
        
        obj.m_PlotBackground = m_PlotBackground;
        return obj;
    }

    public void init()
    {
    }

    /**
     * Parameters are keyed by getKey, so adding a second one with the same key replaces the first.
     */
    public void addParameter(Parameter obj)
    {
        String key = obj.getKey();
        m_Parameters.put(key, obj);
    }

    public void removeParameter(Parameter obj)
    {
        String key = obj.getKey();
        m_Parameters.remove(key);
    }

    public Parameter getParameter(String key)
    {
        return m_Parameters.get(key);
    }

    public Iterator<Parameter> getParameterIterator()
    {
        return m_Parameters.values().iterator();
    }

    public int getParameterCount()
    {
        return m_Parameters.size();
    }

    /**
     * Returns the live map, so changes made through it change this bean's parameters.
     */
    public Map<String,Parameter> getParameterMap()
    {
        return m_Parameters;
    }

    /**
     * Stores the given map reference itself, which becomes the live parameter map.
     */
    public void setParameterMap(Map<String,Parameter> aMap)
    {
        m_Parameters = aMap;
    }

    protected Map<String,Parameter> m_Parameters = new HashMap<String,Parameter>();

    public String getPlotBackground()
    {
        return m_PlotBackground;
    }

    public void setPlotBackground(String newPlotBackground)
    {
        m_PlotBackground = newPlotBackground;
    }

    protected String m_PlotBackground;

    public abstract AbstractUi deepCopy();

    /**
     * Gives the copy a fresh map and adds a deep copy of each parameter. Keys are re-read from the
     * copies through addParameter.
     */
    protected void copyInto(AbstractUi obj)
    {
        obj.m_PlotBackground = m_PlotBackground;
        
        obj.m_Parameters = new HashMap<String,Parameter>();
        for (Map.Entry<String, Parameter> entry : m_Parameters.entrySet())
        {
            obj.addParameter(entry.getValue().deepCopy());
        }
    }
}
