/*
 * Holds a named report frame with an integer state and an optional rectangle, and supplies the
 * attribute copying and cloning used for it; FrameSAX builds it from XML and FrameSAXOut writes it
 * back. shallowCopy and deepCopy differ: the first keeps the runtime class but leaves the
 * rectangle out, the second always builds a plain Frame and clones the rectangle.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Frame implements IBean
{
    static protected void logError(String msg)
    {
        m_Log.error(msg);
    }

    static protected void logError(String msg, Throwable t)
    {
        m_Log.error(msg, t);
    }

    static protected void logInfo(String msg)
    {
        m_Log.info(msg);
    }

    /**
     * Reports false for every name.
     */
    static public boolean isHidden(String name)
    {
        return false;
    }

    public String getTagName()
    {
        return "frame";
    }

    public void loaded()
    {
        m_IsLoaded = true;
        if (m_Rectangle != null)
        {
        }
    }

    public void dispose()
    {
        // After dispose, getRectangle returns null.
        if (m_Rectangle != null)
        {
            m_Rectangle = null;
        }
    }

    /**
     * Writes name only when set; state is always written in decimal, so a state of 0 appears as
     * state="0".
     */
    public void copyAttrs(Element elem)
    {

        if (m_Name != null)
        {
            elem.setAttribute("name", m_Name);
        }

        elem.setAttribute("state", Integer.toString(m_State));
    }

    public Object shallowCopy()
            throws InstantiationException, IllegalAccessException
    {

        // Needs an accessible no-argument constructor on the runtime class, otherwise the declared
        // exceptions are thrown.
        Frame copy = (Frame) getClass().newInstance();

        copy.m_Name = m_Name;
        copy.m_State = m_State;
        return copy;
    }

    public java.awt.Rectangle getRectangle()
    {
        return m_Rectangle;
    }

    public void setRectangle(java.awt.Rectangle value)
    {
        m_Rectangle = value;
    }
    public String getName()
    {
        return m_Name;
    }

    public void setName(String value)
    {
        m_Name = value;
    }
    public int getState()
    {
        return m_State;
    }

    public void setState(int value)
    {
        m_State = value;
    }

    public Frame deepCopy()
    {
        Frame copy = new Frame();
        copyInto(copy);
        return copy;
    }

    /**
     * Subclasses can call this to fill their own copies; the rectangle is rebuilt field by field
     * so original and copy do not share one Rectangle.
     */
    protected void copyInto(Frame copy)
    {
        copy.m_Name = m_Name;
        copy.m_State = m_State;
        if (m_Rectangle != null)
        {
            copy.m_Rectangle =
                new java.awt.Rectangle(m_Rectangle.x, m_Rectangle.y, m_Rectangle.width, m_Rectangle.height);
        }
    }
    protected java.awt.Rectangle m_Rectangle;
    protected String m_Name;
    protected int m_State;
    protected boolean m_IsLoaded;
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Frame.class);
}
