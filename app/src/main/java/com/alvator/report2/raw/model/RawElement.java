/*
 * Holds the report element's own layout, border, background, growth and padding settings as
 * nullable fields, where null means "not set here". Each getter returns the local value when set
 * and otherwise falls back through getDefaultPropertyValue. A generic property layer exposes the
 * same fields by index, numbered after RawModelElement's properties, so editors, caching and
 * copying can treat them uniformly. The static tables of names and types, the switch cases and the
 * offsets used in the getters all share one order. The static initializer must run before any
 * index-based call, because it computes the offset and builds the Name and PropertyType arrays.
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
 * Raw model of the <code>element</code> element; its own properties follow those of RawModelElement,
 * numbered from m_IndexOffset on in the order of RawElementSAXOut.
 */
public abstract class RawElement extends RawModelElement implements IBean, PropertyImplementor {

    /**
     * Reports no property name as hidden: the argument is ignored and the result is always false.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    public String getTagName() {
        return "element";
    }

    /**
     * Each of the fields below stays null until set locally. Getters then resolve a default
     * instead, and copyAttrs, isLocalPropertyValue and copyInto all treat null as "unset". Their
     * order matches positions 0 to 21 after m_IndexOffset.
     */
    protected String m_Name;
    protected Boolean m_Visible;
    protected Boolean m_Fill;
    protected Integer m_Left;
    protected Integer m_Top;
    protected Integer m_Width;
    protected Integer m_Height;
    protected String m_BorderStyle;
    protected Integer m_BorderWidth;
    protected String m_BorderColor;
    protected Boolean m_BorderLeft;
    protected Boolean m_BorderRight;
    protected Boolean m_BorderTop;
    protected Boolean m_BorderBottom;
    protected Integer m_BorderRadius;
    protected String m_BackgroundColor;
    protected Boolean m_Growable;
    protected Boolean m_Shrinkable;
    protected Integer m_PaddingLeft;
    protected Integer m_PaddingRight;
    protected Integer m_PaddingTop;
    protected Integer m_PaddingBottom;

    public void loaded() {
        super.loaded();
    }

    public void dispose() {
        super.dispose();
    }

    /**
     * Writes only locally set values, so defaults taken from styles never reach the XML. Booleans
     * become "Yes" or "No", and some attribute names differ from the fields, such as m_Growable
     * written as "can-grow". This class's attributes are set before those of the superclass.
     */
    public void copyAttrs(Element element) {
        if (m_Name != null) {
            element.setAttribute("name", m_Name.toString());
        }
        if (m_Visible != null) {
            element.setAttribute("visible", m_Visible ? "Yes" : "No");
        }
        if (m_Fill != null) {
            element.setAttribute("fill", m_Fill ? "Yes" : "No");
        }
        if (m_Left != null) {
            element.setAttribute("left", m_Left.toString());
        }
        if (m_Top != null) {
            element.setAttribute("top", m_Top.toString());
        }
        if (m_Width != null) {
            element.setAttribute("width", m_Width.toString());
        }
        if (m_Height != null) {
            element.setAttribute("height", m_Height.toString());
        }
        if (m_BorderStyle != null) {
            element.setAttribute("border-style", m_BorderStyle.toString());
        }
        if (m_BorderWidth != null) {
            element.setAttribute("border-width", m_BorderWidth.toString());
        }
        if (m_BorderColor != null) {
            element.setAttribute("border-color", m_BorderColor.toString());
        }
        if (m_BorderLeft != null) {
            element.setAttribute("border-left", m_BorderLeft ? "Yes" : "No");
        }
        if (m_BorderRight != null) {
            element.setAttribute("border-right", m_BorderRight ? "Yes" : "No");
        }
        if (m_BorderTop != null) {
            element.setAttribute("border-top", m_BorderTop ? "Yes" : "No");
        }
        if (m_BorderBottom != null) {
            element.setAttribute("border-bottom", m_BorderBottom ? "Yes" : "No");
        }
        if (m_BorderRadius != null) {
            element.setAttribute("border-radius", m_BorderRadius.toString());
        }
        if (m_BackgroundColor != null) {
            element.setAttribute("background-color", m_BackgroundColor.toString());
        }
        if (m_Growable != null) {
            element.setAttribute("can-grow", m_Growable ? "Yes" : "No");
        }
        if (m_Shrinkable != null) {
            element.setAttribute("can-shrink", m_Shrinkable ? "Yes" : "No");
        }
        if (m_PaddingLeft != null) {
            element.setAttribute("padding-left", m_PaddingLeft.toString());
        }
        if (m_PaddingRight != null) {
            element.setAttribute("padding-right", m_PaddingRight.toString());
        }
        if (m_PaddingTop != null) {
            element.setAttribute("padding-top", m_PaddingTop.toString());
        }
        if (m_PaddingBottom != null) {
            element.setAttribute("padding-bottom", m_PaddingBottom.toString());
        }
        // Runs after this class's attributes, so any attribute of the same name set by the
        // superclass replaces the one written above.
        super.copyAttrs(element);
    }

    /**
     * The cast checks that the superclass copy is a RawElement, throwing ClassCastException
     * otherwise, though the declared return type stays Object.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (RawElement) super.shallowCopy();
    }

    /**
     * Returns null when neither the local field nor any style level supplies a name, unlike the
     * primitive getters, which substitute a fixed value.
     */
    public String getName() {
        if (m_Name != null) {
            return m_Name;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 0);
    }

    public void setName(String value) {
        m_Name = value;
    }

    /**
     * An unset value with no default reads as false. For example, m_Visible null and a style
     * giving Boolean.TRUE yields true, while a null from every level yields false.
     */
    public boolean isVisible() {
        Boolean v = m_Visible;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 1);
        }
        return v != null && v.booleanValue();
    }

    public void setVisible(boolean value) {
        m_Visible = Boolean.valueOf(value);
    }

    /**
     * The boxed overload accepts null, which clears the local value so isVisible falls back to the
     * style chain again.
     */
    public void setVisible(Boolean value) {
        m_Visible = value;
    }

    public boolean isFill() {
        Boolean v = m_Fill;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 2);
        }
        return v != null && v.booleanValue();
    }

    public void setFill(boolean value) {
        m_Fill = Boolean.valueOf(value);
    }

    public void setFill(Boolean value) {
        m_Fill = value;
    }

    /**
     * Falls back to 0 when neither the field nor the defaults give a value. For example, m_Left
     * null and a default Integer 720 returns 720, and m_Left null with no default returns 0.
     */
    public int getLeft() {
        Integer v = m_Left;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 3);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setLeft(int value) {
        m_Left = Integer.valueOf(value);
    }

    public void setLeft(Integer value) {
        m_Left = value;
    }

    public int getTop() {
        Integer v = m_Top;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 4);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setTop(int value) {
        m_Top = Integer.valueOf(value);
    }

    public void setTop(Integer value) {
        m_Top = value;
    }

    public int getWidth() {
        Integer v = m_Width;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 5);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setWidth(int value) {
        m_Width = Integer.valueOf(value);
    }

    public void setWidth(Integer value) {
        m_Width = value;
    }

    public int getHeight() {
        Integer v = m_Height;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 6);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setHeight(int value) {
        m_Height = Integer.valueOf(value);
    }

    public void setHeight(Integer value) {
        m_Height = value;
    }

    /**
     * Like getName, this can return null when no level defines a border style.
     */
    public String getBorderStyle() {
        if (m_BorderStyle != null) {
            return m_BorderStyle;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 7);
    }

    public void setBorderStyle(String value) {
        m_BorderStyle = value;
    }

    public int getBorderWidth() {
        Integer v = m_BorderWidth;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 8);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setBorderWidth(int value) {
        m_BorderWidth = Integer.valueOf(value);
    }

    public void setBorderWidth(Integer value) {
        m_BorderWidth = value;
    }

    public String getBorderColor() {
        if (m_BorderColor != null) {
            return m_BorderColor;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 9);
    }

    public void setBorderColor(String value) {
        m_BorderColor = value;
    }

    /**
     * The four border-side flags are independent, and each resolves to false when unset
     * everywhere.
     */
    public boolean isBorderLeft() {
        Boolean v = m_BorderLeft;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 10);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderLeft(boolean value) {
        m_BorderLeft = Boolean.valueOf(value);
    }

    public void setBorderLeft(Boolean value) {
        m_BorderLeft = value;
    }

    public boolean isBorderRight() {
        Boolean v = m_BorderRight;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 11);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderRight(boolean value) {
        m_BorderRight = Boolean.valueOf(value);
    }

    public void setBorderRight(Boolean value) {
        m_BorderRight = value;
    }

    public boolean isBorderTop() {
        Boolean v = m_BorderTop;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 12);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderTop(boolean value) {
        m_BorderTop = Boolean.valueOf(value);
    }

    public void setBorderTop(Boolean value) {
        m_BorderTop = value;
    }

    public boolean isBorderBottom() {
        Boolean v = m_BorderBottom;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 13);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderBottom(boolean value) {
        m_BorderBottom = Boolean.valueOf(value);
    }

    public void setBorderBottom(Boolean value) {
        m_BorderBottom = value;
    }

    public int getBorderRadius() {
        Integer v = m_BorderRadius;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 14);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setBorderRadius(int value) {
        m_BorderRadius = Integer.valueOf(value);
    }

    public void setBorderRadius(Integer value) {
        m_BorderRadius = value;
    }

    public String getBackgroundColor() {
        if (m_BackgroundColor != null) {
            return m_BackgroundColor;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 15);
    }

    public void setBackgroundColor(String value) {
        m_BackgroundColor = value;
    }

    /**
     * Like the other Boolean getters, a missing value means the element cannot grow.
     */
    public boolean isGrowable() {
        Boolean v = m_Growable;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 16);
        }
        return v != null && v.booleanValue();
    }

    public void setGrowable(boolean value) {
        m_Growable = Boolean.valueOf(value);
    }

    public void setGrowable(Boolean value) {
        m_Growable = value;
    }

    public boolean isShrinkable() {
        Boolean v = m_Shrinkable;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 17);
        }
        return v != null && v.booleanValue();
    }

    public void setShrinkable(boolean value) {
        m_Shrinkable = Boolean.valueOf(value);
    }

    public void setShrinkable(Boolean value) {
        m_Shrinkable = value;
    }

    public int getPaddingLeft() {
        Integer v = m_PaddingLeft;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 18);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setPaddingLeft(int value) {
        m_PaddingLeft = Integer.valueOf(value);
    }

    public void setPaddingLeft(Integer value) {
        m_PaddingLeft = value;
    }

    public int getPaddingRight() {
        Integer v = m_PaddingRight;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 19);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setPaddingRight(int value) {
        m_PaddingRight = Integer.valueOf(value);
    }

    public void setPaddingRight(Integer value) {
        m_PaddingRight = value;
    }

    public int getPaddingTop() {
        Integer v = m_PaddingTop;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 20);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setPaddingTop(int value) {
        m_PaddingTop = Integer.valueOf(value);
    }

    public void setPaddingTop(Integer value) {
        m_PaddingTop = value;
    }

    public int getPaddingBottom() {
        Integer v = m_PaddingBottom;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 21);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setPaddingBottom(int value) {
        m_PaddingBottom = Integer.valueOf(value);
    }

    public void setPaddingBottom(Integer value) {
        m_PaddingBottom = value;
    }

    /**
     * Copies each effective default into the local field, across both this class's indices and the
     * superclass's, since the count includes both ranges. Afterwards isLocalPropertyValue is true
     * for every property with a non-null default, and later changes to styles or to the parent no
     * longer affect those values. A property whose default is null is set to null, which leaves it
     * unset.
     */
    public void cacheProperties() {
        int n = getPropertyCount();
        for (int i = 0; i < n; ++i) {
            if (getLocalPropertyValue(i) == null) {
                // Goes through setPropertyValue, so indices below m_IndexOffset are handled by
                // RawModelElement, and a default of the wrong Java type raises
                // IllegalArgumentException.
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Adds this class's Name objects, then the superclass's. The Set drops any duplicate that both
     * levels might share.
     */
    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * Total count across the hierarchy. For example, if RawModelElement had 5 properties, this
     * would return 5 + 22 = 27.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Same value as getPropertyCount, available without an instance, just as this class reads
     * RawModelElement.getStaticPropertyCount for its own offset.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Searches this class's names first and only then the superclass's, so a name present at both
     * levels resolves to this class's index. For example, with an offset of 5, "Common.Width" at
     * position 5 maps to 10.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        // A new Property wrapper is built on each call, holding this element and the global index
        // rather than a value.
        return new Property(this, x + m_IndexOffset);
    }

    /**
     * Indices at or past the offset are read straight from the array. One beyond the last entry
     * raises ArrayIndexOutOfBoundsException rather than reaching the superclass.
     */
    public Name getPropertyName(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyName(index);
        }
        return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * The casts below choose the boxed setter overloads, so a null value clears the field instead
     * of failing on unboxing.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setName((String) value); break;
                case 1: setVisible((Boolean) value); break;
                case 2: setFill((Boolean) value); break;
                case 3: setLeft((Integer) value); break;
                case 4: setTop((Integer) value); break;
                case 5: setWidth((Integer) value); break;
                case 6: setHeight((Integer) value); break;
                case 7: setBorderStyle((String) value); break;
                case 8: setBorderWidth((Integer) value); break;
                case 9: setBorderColor((String) value); break;
                case 10: setBorderLeft((Boolean) value); break;
                case 11: setBorderRight((Boolean) value); break;
                case 12: setBorderTop((Boolean) value); break;
                case 13: setBorderBottom((Boolean) value); break;
                case 14: setBorderRadius((Integer) value); break;
                case 15: setBackgroundColor((String) value); break;
                case 16: setGrowable((Boolean) value); break;
                case 17: setShrinkable((Boolean) value); break;
                case 18: setPaddingLeft((Integer) value); break;
                case 19: setPaddingRight((Integer) value); break;
                case 20: setPaddingTop((Integer) value); break;
                case 21: setPaddingBottom((Integer) value); break;
                // This IllegalArgumentException is not caught by the handler below, so it
                // propagates with its own message.
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    /**
     * Resolves the name to a global index and passes it to the index-based overload. Names not
     * found here go to the superclass's own lookup.
     */
    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    /**
     * True only for values set on this element. A value inherited from a style or from the parent
     * counts as not local.
     */
    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the raw field, which is null when unset. The case numbers must match those in
     * setPropertyValue and the order of m_PropertyNameStrings.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_Name;
            case 1: return m_Visible;
            case 2: return m_Fill;
            case 3: return m_Left;
            case 4: return m_Top;
            case 5: return m_Width;
            case 6: return m_Height;
            case 7: return m_BorderStyle;
            case 8: return m_BorderWidth;
            case 9: return m_BorderColor;
            case 10: return m_BorderLeft;
            case 11: return m_BorderRight;
            case 12: return m_BorderTop;
            case 13: return m_BorderBottom;
            case 14: return m_BorderRadius;
            case 15: return m_BackgroundColor;
            case 16: return m_Growable;
            case 17: return m_Shrinkable;
            case 18: return m_PaddingLeft;
            case 19: return m_PaddingRight;
            case 20: return m_PaddingTop;
            case 21: return m_PaddingBottom;
            default: throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    /**
     * Own style, then the parent for inherited names, then the report's default style, then the
     * global default: the first non-null value wins.
     */
    protected Object getDefaultPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        Object result = null;
        // Converts the global index to this class's position so the style lookups below use the
        // property's Name. For example, an index of m_IndexOffset + 5 gives "Common.Width".
        Name propertyName = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            result = m_Style.getValue(propertyName);
        }
        // Only names that StyleManager marks as inherited consult the parent element. Any other
        // property skips straight to the report default and the global default.
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                // The style is looked up by the key that getDefaultStyle returns. A provider with
                // no such style leaves result null for the global fallback.
                IStyle style = resourceProvider.getStyle(getDefaultStyle());
                if (style != null) {
                    result = style.getValue(propertyName);
                }
            }
        }
        if (result == null) {
            // This last level is reached only when all earlier levels returned null, and its
            // result is returned as is, even if it is null.
            result = DefaultStyle.current().getValue(propertyName);
        }
        return result;
    }

    /**
     * Position i here is property index m_IndexOffset + i. Reordering this array without changing
     * both switches and the offsets in the getters would map names to the wrong fields.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "RawElement.Name".intern(),
        "RawElement.Visible".intern(),
        "RawModelElement.Fill".intern(),
        "Common.Left".intern(),
        "Common.Top".intern(),
        "Common.Width".intern(),
        "Common.Height".intern(),
        "RawElement.BorderStyle".intern(),
        "RawElement.BorderWidth".intern(),
        "RawElement.BorderColor".intern(),
        "Rectangle.BorderLeft".intern(),
        "Rectangle.BorderRight".intern(),
        "Rectangle.BorderTop".intern(),
        "Rectangle.BorderBottom".intern(),
        "Rectangle.BorderRadius".intern(),
        "Common.BackgroundColor".intern(),
        "RawElement.Growable".intern(),
        "RawElement.Shrinkable".intern(),
        "RawElement.PaddingLeft".intern(),
        "RawElement.PaddingRight".intern(),
        "RawElement.PaddingTop".intern(),
        "RawElement.PaddingBottom".intern(),
    };

    /**
     * Parallel to m_PropertyNameStrings: entry i gives the type of the name at the same position.
     * The static initializer walks both arrays with the length of the names array, so both must
     * have the same length.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "String",
        "Boolean",
        "Boolean",
        "Twip",
        "Twip",
        "Twip",
        "Twip",
        "Choice.BorderStyle",
        "Twip",
        "Colour",
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "Twip",
        "Colour",
        "Boolean",
        "Boolean",
        "Twip",
        "Twip",
        "Twip",
        "Twip",
    };

    /**
     * Equal to RawModelElement's property count once class initialization has run. It separates
     * superclass indices below it from this class's indices at or above it.
     */
    private static int m_IndexOffset;
    /**
     * Built once from the strings. getPropertyName and getDefaultPropertyValue return these
     * objects or use them as style keys.
     */
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // The superclass count must be known before any index can be computed, so this
            // assignment comes first.
            m_IndexOffset = RawModelElement.getStaticPropertyCount();
            int n = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[n];
            m_PropertyTypes = new PropertyType[n];
            for (int i = 0; i < n; ++i) {
                // Names and types are filled by the same index i, which keeps the two arrays
                // aligned for getPropertyType.
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable t) {
            logError("Error in property initialization", t);
        }
    }

    /**
     * Exposes the offset so code outside the class can compute the global index of one of these
     * properties.
     */
    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    public abstract RawElement deepCopy();

    /**
     * Copies the superclass state first, then this class's fields. Sharing references is enough
     * because String, Boolean and Integer are immutable. Unset fields stay null in the copy, so it
     * resolves defaults through its own style chain.
     */
    protected void copyInto(RawElement copy) {
        super.copyInto(copy);
        copy.m_Name = m_Name;
        copy.m_Visible = m_Visible;
        copy.m_Fill = m_Fill;
        copy.m_Left = m_Left;
        copy.m_Top = m_Top;
        copy.m_Width = m_Width;
        copy.m_Height = m_Height;
        copy.m_BorderStyle = m_BorderStyle;
        copy.m_BorderWidth = m_BorderWidth;
        copy.m_BorderColor = m_BorderColor;
        copy.m_BorderLeft = m_BorderLeft;
        copy.m_BorderRight = m_BorderRight;
        copy.m_BorderTop = m_BorderTop;
        copy.m_BorderBottom = m_BorderBottom;
        copy.m_BorderRadius = m_BorderRadius;
        copy.m_BackgroundColor = m_BackgroundColor;
        copy.m_Growable = m_Growable;
        copy.m_Shrinkable = m_Shrinkable;
        copy.m_PaddingLeft = m_PaddingLeft;
        copy.m_PaddingRight = m_PaddingRight;
        copy.m_PaddingTop = m_PaddingTop;
        copy.m_PaddingBottom = m_PaddingBottom;
    }
}
