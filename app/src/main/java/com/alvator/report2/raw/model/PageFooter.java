/*
 * Models the page-footer band as a Chunk with no properties of its own. Its name and type tables
 * are empty, so lookups by name fall back to Chunk, and numeric indexes below m_IndexOffset are
 * answered by Chunk too. It hides three inherited properties, both through isHidden and by
 * removing them in getPropertyNames. A static block builds the Name and PropertyType tables when
 * the class loads, and deepCopy and copyInto chain to Chunk.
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

public class PageFooter extends Chunk implements IBean, PropertyImplementor {

    /**
     * Returns true for the same three inherited names that getPropertyNames removes, so the two
     * stay in step; any other name is reported visible.
     */
    public static boolean isHidden (String methodName) {
        if (BeanUtil.methodMatches
            (methodName, "RawElement.Growable")) return true;
        if (BeanUtil.methodMatches
            (methodName, "RawElement.Shrinkable")) return true;
        if (BeanUtil.methodMatches
            (methodName, "RawModelElement.Fill")) return true;

        return false;
    }

    @Override
    public String getTagName () { return "page-footer"; }

    @Override
    public void loaded () {
        super.loaded();
    }

    @Override
    public void dispose () {}

    @Override
    public void copyAttrs (Element element) {
        super.copyAttrs(element);
    }

    @Override
    public Object shallowCopy ()
        throws InstantiationException, IllegalAccessException {

        return (PageFooter)super.shallowCopy();
    }

    /**
     * Stores the default for each property that lacks a local value. With no own names,
     * getPropertyCount equals m_IndexOffset, so only inherited indexes are visited. An own
     * property added to the tables would also need a case in getLocalPropertyValue, or this loop
     * throws.
     */
    @Override
    public void cacheProperties () {
        int len = getPropertyCount();
        for (int i = 0; i < len; i++)
            if (getLocalPropertyValue(i) == null)
                setPropertyValue(i, getDefaultPropertyValue(i));
    }

    @Override
    public void getPropertyNames (Set<Name> propertyNames) {
        propertyNames.addAll(Arrays.asList(m_PropertyNames));
        // Runs before the removals below, so that they also strip these names when Chunk adds
        // them.
        super.getPropertyNames(propertyNames);
        propertyNames.remove(Name.apply
                             ("RawElement.Growable", ""));
        propertyNames.remove(Name.apply
                             ("RawElement.Shrinkable", ""));
        propertyNames.remove(Name.apply
                             ("RawModelElement.Fill", ""));
    }

    @Override
    public int getPropertyCount () {
        // With an offset of 10 and no own names this returns 10, the same value
        // getStaticPropertyCount gives.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount () {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    @Override
    public int getPropertyIndex (String name) {
        int rc = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (rc < 0)
            return super.getPropertyIndex(name);
        // A local hit is shifted past the inherited indexes, so local position 0 with an offset of
        // 10 becomes 10.
        return rc + m_IndexOffset;
    }

    @Override
    public Property getProperty (Name propertyName) {
        int rc = BeanUtil.indexOf(propertyName.getName(), m_PropertyNameStrings);
        if (rc < 0)
            return super.getProperty(propertyName);
        int realProperty = rc + m_IndexOffset;
        return new Property(this, realProperty);
    }

    @Override
    public Name getPropertyName (int index) {
        if (index < m_IndexOffset)
            return super.getPropertyName(index);
        return m_PropertyNames[index - m_IndexOffset];
    }

    @Override
    public PropertyType getPropertyType (int index) {
        if (index < m_IndexOffset)
            return super.getPropertyType(index);
        return m_PropertyTypes[index - m_IndexOffset];
    }

    @Override
    public void setPropertyValue (int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            index -= m_IndexOffset;
            // Only a default branch exists, so every own index is rejected and the catch below
            // wraps that in a second IllegalArgumentException.
            switch (index) {
            default: throw new IllegalArgumentException
                         ("No such property index: " + index + " in " + getClass());
            }
        } catch (Exception e) {
            // This rethrows as IllegalArgumentException with the index after subtracting the
            // offset. A null value is reported without a class.
            throw new IllegalArgumentException
                ("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
        }
    }

    @Override
    public Object getPropertyValue (Name propertyName) {
        int rc = BeanUtil.indexOf(propertyName.getName(), m_PropertyNameStrings);
        if (rc < 0)
            return super.getPropertyValue(propertyName);
        return getPropertyValue(m_IndexOffset + rc);
    }

    @Override
    public boolean isLocalPropertyValue (int index) {
        // Inherited indexes are answered by the superclass; this class holds no local property
        // overrides of its own.
        if (index < m_IndexOffset) return super.isLocalPropertyValue(index);
        return false;
    }

    @Override
    protected Object getLocalPropertyValue (int index) {
        if (index < m_IndexOffset)
            return super.getLocalPropertyValue(index);

        switch (index - m_IndexOffset) {
        default: throw new IllegalArgumentException
                     ("No such property index " + index + " in " + getClass());
        }
    }

    @Override
    protected Object getDefaultPropertyValue (int index) {
        if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);

        return null;
    }

    /**
     * Parallel arrays: entry i of the name strings and entry i of the type strings describe one
     * own property. The static block reads both with the same index, so their lengths must match.
     */
    private static String[] m_PropertyNameStrings = new String[0];

    private static String[] m_PropertyTypeStrings = new String[0];

    private static Name[] m_PropertyNames;

    private static PropertyType[] m_PropertyTypes;

    // own properties are numbered after those inherited from Chunk
    static {
        try {
            m_IndexOffset = Chunk.getStaticPropertyCount();
            int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for (int i = 0; i < len; i++) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable e) {
            // Errors are logged and swallowed so class loading completes; any table not yet built
            // stays null.
            logError("Error in property initialization", e);
        }
    }

    /**
     * Declared after the static block with no initializer. Java runs static initializers in text
     * order, so an initializer here would overwrite the offset set above.
     */
    private static int m_IndexOffset;

    public static int getIndexOffset ()
    {
        return m_IndexOffset;
    }

    /**
     * Instantiates PageFooter directly rather than reflectively, then lets copyInto and Chunk fill
     * in the copied state.
     */
    public PageFooter deepCopy () {
        PageFooter rc = new PageFooter();
        copyInto(rc);
        return rc;
    }

    protected void copyInto (PageFooter rc) {
        super.copyInto(rc);
    }
}
