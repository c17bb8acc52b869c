/*
 * A model bean for a group of shapes that defines no properties of its own. Its property table is
 * an empty slice placed after RectHolder's, so indices below the offset and names outside this
 * class's empty list go to RectHolder. The static initializer fixes where that slice begins. The
 * name, index, type and value accessors translate between the global index and the local slice.
 * Loading, attribute copying and cloning defer to RectHolder.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

public class    ShapeGroup
    extends RectHolder
    implements IBean, PropertyImplementor
{
    public static boolean isHidden(String s) { return false; }


    public String getTagName() { return "shape-group"; }

    public void loaded()
    {
        super.loaded();
    }
    public void dispose() { }

    public void copyAttrs(Element e)
    {
        super.copyAttrs(e);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        return (ShapeGroup)super.shallowCopy();
    }

    /**
     * Fills each unset property with its default. With no names of its own, getPropertyCount
     * equals the offset: if RectHolder had 6 properties, the loop visits indices 0 to 5, all of
     * them answered by RectHolder.
     */
    public void cacheProperties()
    {
        for (int i = 0, ilen = getPropertyCount(); i < ilen; ++i)
        {
            if (getLocalPropertyValue(i) == null)
                setPropertyValue(i, getDefaultPropertyValue(i));
        }
    }

    public void getPropertyNames(Set<Name>  name_out)
    {
        name_out.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(name_out);
    }


    /**
     * Own indices run from m_IndexOffset up to m_IndexOffset plus the name count minus one, and
     * here that count is zero.
     */
    public int   getPropertyCount()
        {
            return m_IndexOffset + m_PropertyNameStrings.length;
        }
    public static int   getStaticPropertyCount()
        {
            return m_IndexOffset + m_PropertyNameStrings.length;
        }

    public int   getPropertyIndex(String name_in)
        {
            int idx_ = BeanUtil.indexOf(name_in, m_PropertyNameStrings);
            if (idx_ < 0)
                return super.getPropertyIndex(name_in);
            else
                return idx_ + m_IndexOffset;
        }

    public Property  getProperty(Name pname)
        {
            int idx_ = BeanUtil.indexOf(pname.getName(),
                                                    m_PropertyNameStrings);
            if (idx_ < 0)
                return super.getProperty(pname);
            else
                return new Property(this, idx_ + m_IndexOffset);
        }

    /**
     * Indices below the offset belong to RectHolder; any other index has the offset subtracted to
     * reach the local arrays.
     */
    public Name  getPropertyName(int i)
        {
            if (i < m_IndexOffset)
                return super.getPropertyName(i);
            else
                return m_PropertyNames[i - m_IndexOffset];
        }
    public PropertyType getPropertyType(int i)
        {
            if (i < m_IndexOffset)
                return super.getPropertyType(i);
            else
                return m_PropertyTypes[i - m_IndexOffset];
        }

    /**
     * Indices below the offset go to RectHolder. Any other index reaches the default branch, and
     * that exception is caught and rethrown as a new IllegalArgumentException. Because the offset
     * was already subtracted, an offset of 6 and index 7 report index 1 in the message.
     */
    public void   setPropertyValue(int idx_in, Object value_in)
        {
            if (idx_in < m_IndexOffset)
            {
                super.setPropertyValue(idx_in, value_in);
                return;
            }
            try
            {
                idx_in -= m_IndexOffset;
                
                switch (idx_in)
                {
                default: throw new IllegalArgumentException(
                    "No such property index: " + idx_in + " in " + getClass());
                }
            }
            catch (Exception eIn)
            { throw new IllegalArgumentException("Error setting " + idx_in +
                                                 " with " + value_in + "(" +
                                                 (value_in == null ? null : value_in.getClass()) + ") : "
                                                 + eIn);
            }
        }
    public Object getPropertyValue(Name name_in)
        {
            int idx_ = BeanUtil.indexOf(name_in.getName(),
                                                    m_PropertyNameStrings);
            if (idx_ < 0)
                return super.getPropertyValue(name_in);
            return getPropertyValue(m_IndexOffset+idx_);
        }

    public boolean  isLocalPropertyValue(int i) { return false; }
    /**
     * Below the offset the value comes from RectHolder; any higher index throws
     * IllegalArgumentException naming the global index.
     */
    protected Object getLocalPropertyValue(int i)
        {
            if (i < m_IndexOffset)
                return super.getLocalPropertyValue(i);
            switch (i - m_IndexOffset)
            {
                default:
            throw new IllegalArgumentException("No such property index " + i +
                                               " in " + getClass());
            }
        }


    /**
     * Returns null for every index past the offset, because the local switch has no cases.
     */
    protected Object getDefaultPropertyValue(int i)
        {
            if (i < m_IndexOffset) return super.getDefaultPropertyValue(i);
            int index = i - m_IndexOffset;
            switch (index)
            {
              default: return null;
            }
        }


    private static String m_PropertyNameStrings[]={
            };
    private static String m_PropertyTypeStrings[]={
            };

    
    private static int m_IndexOffset;
    private static Name m_PropertyNames[];
    private static PropertyType m_PropertyTypes[];
    public static int getIndexOffset() { return m_IndexOffset; }

    /**
     * Runs once, when the class loads. The offset is RectHolder's static property count, so if
     * that were 6, this class's first own property would be index 6. Names and types are resolved
     * in pairs from the two string arrays, so the arrays must be the same length. Any failure is
     * logged and not rethrown.
     */
    static
    {
        try
        {
            m_IndexOffset = RectHolder.getStaticPropertyCount();
            int len_ = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len_];
            m_PropertyTypes = new PropertyType[len_];
            for (int i=0; i < len_; ++i)
            {
                m_PropertyNames[i]=BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i]=BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        }
        catch (Throwable t)
        {
            logError("Error in property initialization", t);
        }
    }

    /**
     * Always creates a plain ShapeGroup and lets RectHolder's copyInto copy the inherited state.
     */
    public ShapeGroup deepCopy()
    {
        ShapeGroup group = new ShapeGroup();
        copyInto(group);
        return group;
    }

    protected void copyInto(ShapeGroup c_)
    {
        super.copyInto(c_);
    }
}
