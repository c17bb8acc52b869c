/*
 * Abstract container that keeps an ordered list of LogicalElement children together with its own
 * background color, width and link data. Lifecycle calls pass down to the children. loaded
 * notifies each child after the holder itself, dispose disposes each child and drops the list, and
 * copyInto deep-copies each child into the copy. The list is handed out directly by
 * getLogicalElementList, so callers and this class share one mutable list.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class LogicalElementHolder extends SizableElement
implements IBean, ILogicalElementHolder
{
    public LogicalElementHolder()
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
     * Static; false for every name.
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
        // The holder's own loaded runs before the children's, which then run in list order.
        super.loaded();
        ListIterator<LogicalElement> it = m_LogicalElement.listIterator();

        while (it.hasNext())
        {
            LogicalElement e = it.next();
            e.loaded();
        }
    }

    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#dispose()
     */
    public void dispose()
    {
        // After this the list is null, so loaded and the add, remove, count and iterator methods
        // throw NullPointerException until setLogicalElementList supplies a new list. A second
        // dispose does nothing thanks to the null check.
        if (m_LogicalElement != null)
        {
            ListIterator<LogicalElement> it = m_LogicalElement.listIterator();

            while (it.hasNext())
            {
                LogicalElement e = it.next();
                e.dispose();
            }
        }
        m_LogicalElement = null;
    }

    public void copyAttrs(Element e)
    {
        // Attribute names here are literals; Width is always written, the others only when
        // non-null, and the SizableElement attributes follow.
        if (m_BackgroundColor != null)
        {
            e.setAttribute("Back_Color", m_BackgroundColor);
        }
        e.setAttribute("Width", Integer.toString(m_Width));
        if (m_URL != null)
        {
            e.setAttribute("URL", m_URL);
        }
        if (m_URLDescription != null)
        {
            e.setAttribute("URL_Description", m_URLDescription);
        }
        if (m_URLTarget != null)
        {
            e.setAttribute("URL_Target", m_URLTarget);
        }
        super.copyAttrs(e);
    }


    public Object shallowCopy()
    throws
    InstantiationException,
    IllegalAccessException
    {
        // Only the holder's own fields are assigned; the child list is not touched here.
        LogicalElementHolder dst = (LogicalElementHolder)super.shallowCopy();
        dst.m_BackgroundColor = m_BackgroundColor;
        dst.m_Width = m_Width;
        dst.m_URL = m_URL;
        dst.m_URLDescription = m_URLDescription;
        dst.m_URLTarget = m_URLTarget;
        return dst;
    }

    /**
     * A holder always reports position 0,0, whatever its children's positions.
     */
    public int getTop()
    {
        return 0;
    }

    public int getLeft()
    {
        return 0;
    }

    public void addLogicalElement(LogicalElement e)
    {
        m_LogicalElement.add(e);
    }

    /**
     * index must be between 0 and the current count, or List.add throws IndexOutOfBoundsException.
     */
    public void addLogicalElement(int index, LogicalElement e)
    {
        m_LogicalElement.add(index, e);
    }

    public void addAllLogicalElements(Collection<LogicalElement> c)
    {
        m_LogicalElement.addAll(c);
    }

    public int indexOfLogicalElement(LogicalElement element)
    {
        return m_LogicalElement.indexOf(element);
    }

    public void removeLogicalElement(LogicalElement e)
    {
        // Removes only the first element equal to e, if there is one.
        m_LogicalElement.remove(e);
    }

    public void removeAllLogicalElements(Collection e)
    {
        m_LogicalElement.removeAll(e);
    }

    public void removeAllLogicalElements()
    {
        m_LogicalElement.clear();
    }

    public LogicalElement getLogicalElement(int index)
    {
        return m_LogicalElement.get(index);
    }

    public int getLogicalElementCount()
    {
        return m_LogicalElement.size();
    }

    public Iterator<LogicalElement> getLogicalElementIterator()
    {
        return m_LogicalElement.iterator();
    }

    public List<LogicalElement> getLogicalElementList()
    {
        // Returns the list itself, not a copy, so changes made through it change the holder.
        return m_LogicalElement;
    }

    public void setLogicalElementList(List<LogicalElement> list)
    {
        // Stores the given list without copying; null is accepted, but the other list methods then
        // throw.
        m_LogicalElement = list;
    }

    public String getBackgroundColor()
    {
        return m_BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        m_BackgroundColor = backgroundColor;
    }

    public int getWidth()
    {
        return m_Width;
    }

    public void setWidth(int width)
    {
        m_Width = width;
    }

    public String getURL()
    {
        return m_URL;
    }

    public void setURL(String URL)
    {
        m_URL = URL;
    }

    public String getURLDescription()
    {
        return m_URLDescription;
    }

    public void setURLDescription(String URLDescription)
    {
        m_URLDescription = URLDescription;
    }

    public String getURLTarget()
    {
        return m_URLTarget;
    }

    public void setURLTarget(String URLTarget)
    {
        m_URLTarget = URLTarget;
    }

    public abstract LogicalElementHolder deepCopy();

    /**
     * Starts as an empty ArrayList and becomes null after dispose.
     */
    protected List<LogicalElement> m_LogicalElement = new ArrayList<>();
    protected String m_BackgroundColor;
    protected int m_Width;
    protected String m_URL;
    protected String m_URLDescription;
    protected String m_URLTarget;

    public static final String TAG = "element-holder";

    /**
     * Any children the target already held are replaced: a new list is built and each child is
     * deep-copied into it in order, so the copy and the original share no child elements.
     */
    protected void copyInto(LogicalElementHolder holder)
    {
        super.copyInto(holder);
        holder.m_BackgroundColor = m_BackgroundColor;
        holder.m_Width = m_Width;
        holder.m_URL = m_URL;
        holder.m_URLDescription = m_URLDescription;
        holder.m_URLTarget = m_URLTarget;

        holder.m_LogicalElement = new ArrayList<>();
        ListIterator<LogicalElement> it = m_LogicalElement.listIterator();

        while (it.hasNext())
        {
            LogicalElement element = it.next();
            holder.addLogicalElement(element.deepCopy());
        }
    }
}
