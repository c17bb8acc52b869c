/*
 * Rectangle models the "rect" report element and declares no properties of its own, since its name
 * and type tables are empty. It numbers property indexes so that those below m_IndexOffset belong
 * to RawElement and any local index would follow them. It hides six inherited attributes, the
 * growable and shrinkable flags and four paddings, both in isHidden and in getPropertyNames.
 * Default values resolve through a chain: own style, then parent for inherited names, then the
 * provider's default style, then the global default style.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

/**
 * Class to model a rect element. <BR>
 *
 *\startmodel
 *
 *\model{name: Rectangle extends RawElement implements IBean, PropertyImplementor}
 *\model{desc: Model object for an rect element.} \endmodel
 *<BR>
 */
public class Rectangle extends RawElement implements IBean, PropertyImplementor {
   
    // class methods

    /**
     * Method to test if an attribute is intended to be hidden.
     * @param attrName the name of the attribute.
     * @return true if hidden, else false.
     */
    public static boolean isHidden(String attrName) {
        // These six names match the ones removed in getPropertyNames, so the two lists must be
        // changed together or hiding and name listing will disagree.
        if (BeanUtil.methodMatches(attrName, "RawElement.Growable")) return true;
        if (BeanUtil.methodMatches(attrName, "RawElement.Shrinkable")) return true;
        if (BeanUtil.methodMatches(attrName, "RawElement.PaddingLeft")) return true;
        if (BeanUtil.methodMatches(attrName, "RawElement.PaddingRight")) return true;
        if (BeanUtil.methodMatches(attrName, "RawElement.PaddingTop")) return true;
        if (BeanUtil.methodMatches(attrName, "RawElement.PaddingBottom")) return true;
        return false;
    }

    @Override
    public String getTagName() { return "rect"; }

    @Override
    public void loaded() {
        super.loaded();
    }

    @Override
    public void dispose() { }

    /**
     * Method to copy all the attributes into the XML element.
     * @param elem the XML element to copy the attributes into.
     */
    public void copyAttrs(Element elem) {
        super.copyAttrs(elem);
    }

    @Override
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (Rectangle)super.shallowCopy();
    }

    /**
     * For every index with no local value, the resolved default is written back as a local value.
     * Because the local tables are empty, count equals m_IndexOffset and each index is handled by
     * the superclass.
     */
    public void cacheProperties() {
        int count = getPropertyCount();
        for (int i = 0; i < count; i++) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    public void getPropertyNames(Set<Name> names) {
        // Removal has to come after super.getPropertyNames, otherwise the superclass would add the
        // six hidden names back into the set.
        names.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(names);
        names.remove(Name.apply("RawElement.Growable", ""));
        names.remove(Name.apply("RawElement.Shrinkable", ""));
        names.remove(Name.apply("RawElement.PaddingLeft", ""));
        names.remove(Name.apply("RawElement.PaddingRight", ""));
        names.remove(Name.apply("RawElement.PaddingTop", ""));
        names.remove(Name.apply("RawElement.PaddingBottom", ""));
    }

    public int getPropertyCount() {
        // With no local names this equals RawElement's static count: an offset of 10 gives 10.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public int getPropertyIndex(String name) {
        // A result of -1 means the name is not local, so RawElement resolves it; a local hit at
        // position 0 with offset 10 would become index 10.
        int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (index < 0) return super.getPropertyIndex(name);
        return index + m_IndexOffset;
    }

    public Property getProperty(Name name) {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (index < 0) return super.getProperty(name);
        index += m_IndexOffset;
        return new Property(this, index);
    }

    public Name getPropertyName(int index) {
        // Indexes below the offset belong to RawElement; the rest are shifted back into the local
        // arrays.
        if (index < m_IndexOffset) return super.getPropertyName(index);
        return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index) {
        if (index < m_IndexOffset) return super.getPropertyType(index);
        return m_PropertyTypes[index - m_IndexOffset];
    }

    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            index -= m_IndexOffset;
            // The switch has only a default branch, so any local index throws. The catch below
            // wraps that exception with the index and the value's class.
            switch (index) {
            default:
                throw new IllegalArgumentException(
                    "No such property index: " + index + " in " + getClass());
            }
        } catch (Exception exc) {
            throw new IllegalArgumentException(
                "Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + exc);
        }
    }

    public Object getPropertyValue(Name name) {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (index < 0) return super.getPropertyValue(name);
        return getPropertyValue(m_IndexOffset + index);
    }

    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) return super.getLocalPropertyValue(index);
        // As in setPropertyValue, every local index ends in an IllegalArgumentException because no
        // cases are listed.
        switch (index - m_IndexOffset) {
        default:
            throw new IllegalArgumentException(
                "No such property index " + index + " in " + getClass());
        }
    }

    /**
     * The first non-null value wins, checked in order: this element's m_Style, the parent's value
     * for inherited names, the resource provider's style named by getDefaultStyle(), and finally
     * the global default style.
     */
    protected Object getDefaultPropertyValue(int index) {
        if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);
        Object val = null;
        Name name = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) val = m_Style.getValue(name);
        // Only names that StyleManager marks as inherited are looked up on the parent element.
        if (val == null && StyleManager.isInherited(name)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) val = parent.getPropertyValue(name);
        }
        if (val == null) {
            IResourceProvider provider = getResourceProvider();
            if (provider != null) {
                IStyle style = provider.getStyle(getDefaultStyle());
                if (style != null) val = style.getValue(name);
            }
        }
        // Even this last fallback can return null, in which case null is the result.
        if (val == null) val = DefaultStyle.current().getValue(name);
        return val;
    }

    // private class fields
    private static String[] m_PropertyNameStrings = new String[] {
    };

    private static String[] m_PropertyTypeStrings = new String[] {
    };

    // private class fields
    private static int m_IndexOffset;

    private static Name[] m_PropertyNames;

    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // Local indexes start right after RawElement's, so this offset must be taken from the
            // superclass count.
            m_IndexOffset = RawElement.getStaticPropertyCount();

            int cnt = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[cnt];
            m_PropertyTypes = new PropertyType[cnt];
            // Names and types are paired by position, so both string arrays must have the same
            // length. An error here is logged rather than thrown.
            for(int i = 0; i < cnt; i++) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch(Throwable ex) { logError("Error in property initialization",ex); }
    }

    /**
     * Method to return the property index offset.
     * @return the property index offset.
     */
    public static int getIndexOffset() { return m_IndexOffset; }

    /**
     * Method to return a deep copy of this object.
     * @return a deep copy of this object.
     */
    public Rectangle deepCopy() {
        Rectangle obj = new Rectangle();
        // Rectangle adds no fields, so the copy carries only what RawElement.copyInto copies.
        copyInto(obj);
        return obj;
    }

    /**
     * Method to copy into an existing object.
     * @param obj the object to copy into.
     */
    protected void copyInto(Rectangle obj) {
        super.copyInto(obj);
    }
}
