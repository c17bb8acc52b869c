/*
 * Abstract base for positioned report elements. It adds a left and top position and a width to
 * SizableElement, plus a lazily created map of extra named properties. Subclasses such as Line
 * extend copyAttrs, shallowCopy and copyInto by calling these versions, and must supply deepCopy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.HashMap;
import java.util.Map;

/**
* Logical Common element.
 */
public abstract class LogicalElement extends SizableElement
implements IBean
{
    public static final String TAG_ATTR_LEFT = "Left";
    public static final String TAG_ATTR_TOP = "Top";
    public static final String TAG_ATTR_WIDTH = "Width";

    public static final String TAG = "element";

    public LogicalElement()
    {
    }
    
    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#getTagName()
     */
    public String getTagName()
    {
        return TAG;
    }

    /**
     * Static, so each subclass has its own version; this one returns false for every name.
     */
    public static boolean isHidden(String attr)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#loaded()
     */
    public void loaded()
    {
        super.loaded();
    }

    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#dispose()
     */
    public void dispose()
    {
    }

    public void copyAttrs(Element e)
    {
        // Left, Top and Width are always written, then the SizableElement attributes.
        e.setAttribute(TAG_ATTR_LEFT, Integer.toString(m_Left));
        e.setAttribute(TAG_ATTR_TOP, Integer.toString(m_Top));
        e.setAttribute(TAG_ATTR_WIDTH, Integer.toString(m_Width));
        super.copyAttrs(e);
    }

    public Object shallowCopy()
    throws
    InstantiationException,
    IllegalAccessException
    {
        // Only the three position fields are assigned here; the extra-property map is left as the
        // new object has it.
        LogicalElement dst = (LogicalElement)super.shallowCopy();
        dst.m_Left = m_Left;
        dst.m_Top = m_Top;
        dst.m_Width = m_Width;
        return dst;
    }

    public void clip(int maxHeight)
    {
        m_Height = 0; // collapses the element whatever maxHeight is
    }

    /**
     * The map is created on the first put. Keys follow HashMap rules: a repeated key replaces the
     * earlier value, and null keys and values are allowed.
     */
    public void setProperty(String key, Object value)
    {
        if (m_ExtraProperties == null)
        {
            m_ExtraProperties = new HashMap<>();
        }
        m_ExtraProperties.put(key, value);
    }

    public Object getProperty(String key)
    {
        if (m_ExtraProperties == null)
            return null;
        return m_ExtraProperties.get(key);
    }

    public Map<String, Object> getProperties()
    {
        // Returns the live map, or null while no property has been set.
        return m_ExtraProperties;
    }

    public int getLeft()
    {
        return m_Left;
    }

    public void setLeft(int left)
    {
        m_Left = left;
    }

    public int getTop()
    {
        return m_Top;
    }

    public void setTop(int top)
    {
        m_Top = top;
    }

    public int getWidth()
    {
        return m_Width;
    }

    public void setWidth(int width)
    {
        m_Width = width;
    }

    public abstract LogicalElement deepCopy();

    /**
     * Copies SizableElement state first, then the position; as in shallowCopy, the extra
     * properties are not carried over.
     */
    protected void copyInto(LogicalElement element)
    {
        super.copyInto(element);
        element.m_Left = m_Left;
        element.m_Top = m_Top;
        element.m_Width = m_Width;
    }

    protected int m_Left;
    protected int m_Top;
    protected int m_Width;
    private Map<String, Object> m_ExtraProperties;
}
