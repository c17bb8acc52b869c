/*
 * Chart axis bean with a location string, a label and a tick, plus a tag name set from outside.
 * Loading and disposal reach the label and tick when they are present. The copy methods keep the
 * location, with deep copies also duplicating the label and tick.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Axis implements IBean
{
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Axis.class);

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

    /**
     * The tag name is per instance and null until setTagName is called. None of the copy methods
     * carry it over.
     */
    public String getTagName()
    {
        return m_TagName;
    }

    public void setTagName(String newTagName)
    {
        m_TagName = newTagName;
    }

    private String m_TagName;

    @Override
    public void loaded()
    {
        // Loading passes to the label and tick only when they are present.
        m_IsLoaded = true;
        
            if (m_Label != null) m_Label.loaded();
            if (m_Tick != null) m_Tick.loaded();
    }

    @Override
    public void dispose()
    {
            if (m_Label != null)
            {
                if (m_Label != null) m_Label.dispose();
            }
            // Label and tick are cleared after disposal, so a later loaded call skips both.
            m_Label = null;
            if (m_Tick != null)
            {
                if (m_Tick != null) m_Tick.dispose();
            }
            m_Tick = null;
    }

    protected boolean m_IsLoaded;

    public void copyAttrs(Element e)
    {        
        if (m_AxisLocation != null)
            e.setAttribute("axis-location", m_AxisLocation);        
    }

    /**
     * Copies only the axis location. The new axis keeps the fresh Label and Tick its field
     * initializers create.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        Axis obj = (Axis)getClass().newInstance();
        obj.m_AxisLocation = m_AxisLocation;
        return obj;
    }

    public Label getLabel()
    {
        return m_Label;
    }

    public void setLabel(Label newLabel)
    {
        m_Label = newLabel;
    }

    protected 

                Label m_Label = new 

                Label();
    public Tick getTick()
    {
        return m_Tick;
    }

    public void setTick(Tick newTick)
    {
        m_Tick = newTick;
    }

    protected 

                Tick m_Tick = new 

                Tick();
    public String getAxisLocation()
    {
        return m_AxisLocation;
    }

    public void setAxisLocation(String newAxisLocation)
    {
        m_AxisLocation = newAxisLocation;
    }

    protected String m_AxisLocation;

    public Axis deepCopy()
    {
        Axis obj = new Axis();
        copyInto(obj);
        return obj;
    }

    protected void copyInto(Axis obj)
    {
        obj.m_AxisLocation = m_AxisLocation;
        
        // With a null label, the copy keeps its own freshly constructed Label rather than null.
        // The same holds for the tick below.
        if (m_Label != null)
            obj.m_Label = m_Label.deepCopy();
        
        if (m_Tick != null)
            obj.m_Tick = m_Tick.deepCopy();
    }
}
