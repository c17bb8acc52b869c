/*
 * A chart format bean holding a single type string, which defaults to "None". It supports a load
 * flag, export of the type as an element attribute, and shallow or deep copies.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class AbstractFormat implements IBean
{
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AbstractFormat.class);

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
    /**
     * Returns false for every id.
     */
    public static boolean isHidden(String aId)
    {
        return false;
    }

    @Override
    public String getTagName()
    {
        return "abstract-format";
    }

    @Override
    public void loaded()
    {
        m_IsLoaded = true;
    }

    @Override
    public void dispose()
    {
    }

    protected boolean m_IsLoaded;

    public void copyAttrs(Element e)
    {        
        if (m_Type != null)
            e.setAttribute("type", m_Type);        
    }

    /**
     * Instantiates the runtime class through its no-argument constructor and copies only the type.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        AbstractFormat obj = (AbstractFormat)getClass().newInstance();
        obj.m_Type = m_Type;
        return obj;
    }

    public String getType()
    {
        return m_Type;
    }

    public void setType(String newType)
    {
        m_Type = newType;
    }

    protected String m_Type = "None";

    /**
     * Creates a base AbstractFormat and fills it through copyInto, which copies only the type.
     */
    public AbstractFormat deepCopy()
    {
        AbstractFormat obj = new AbstractFormat();
        copyInto(obj);
        return obj;
    }

    protected void copyInto(AbstractFormat obj)
    {
        obj.m_Type = m_Type;
    }
}
