/*
 * Holds the style attributes and the ordered CubeLevel children of a cube-header element, each
 * attribute a nullable field that stays null until it is set on this element. Getters return the
 * local value when there is one, and otherwise resolve a value through getDefaultPropertyValue; an
 * unset number reads as 0 and an unset boolean as false. The index-based bean methods reach the
 * same fields through switches on index minus m_IndexOffset, and hand lower indexes to
 * RawModelElement. copyAttrs writes the locally set fields to an XML element. copyInto duplicates
 * the fields and deep-copies the levels for the deepCopy that subclasses supply.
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
 * Raw model of the <code>cube-header</code> element; its own properties follow those of RawModelElement,
 * numbered from m_IndexOffset on in the order of CubeHeaderSAXOut.
 */
public abstract class CubeHeader extends RawModelElement implements IBean, PropertyImplementor {

    /**
     * Returns false for every name, so no property of this class is reported as hidden.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    public String getTagName() {
        return "cube-header";
    }

    /**
     * Each property field below is null until it is set locally. While it is null, its getter
     * resolves the value through the style chain and copyAttrs leaves the attribute out.
     */
    protected String m_TextAlign;
    protected String m_FontName;
    protected Integer m_FontSize;
    protected Boolean m_FontBold;
    protected Boolean m_FontItalic;
    protected String m_FontColor;
    protected Boolean m_FontUnderline;
    protected Boolean m_FontStrikethrough;
    protected String m_BackgroundTopLeft;
    protected String m_BackgroundBottomRight;
    protected Integer m_PaddingLeft;
    protected Integer m_PaddingRight;
    protected Integer m_PaddingTop;
    protected Integer m_PaddingBottom;
    protected String m_BorderStyle;
    protected Integer m_BorderWidth;
    protected String m_BorderColor;
    protected Boolean m_BorderLeft;
    protected Boolean m_BorderRight;
    protected Boolean m_BorderTop;
    protected Boolean m_BorderBottom;
    protected String m_Title;

    /**
     * Only delegates to the superclass; the CubeLevel children in m_Items are not visited here or
     * in dispose.
     */
    public void loaded() {
        super.loaded();
    }

    public void dispose() {
        super.dispose();
    }

    /**
     * Writes only the fields set on this element, so a value that comes from a style or a global
     * default is never serialized. Booleans are written as "Yes" or "No" and numbers in decimal.
     * For example, font size 12 with bold unset writes font-size="12" and no font-bold attribute.
     * The own attributes are set before super.copyAttrs runs.
     */
    public void copyAttrs(Element element) {
        if (m_TextAlign != null) {
            element.setAttribute("text-align", m_TextAlign.toString());
        }
        if (m_FontName != null) {
            element.setAttribute("font-name", m_FontName.toString());
        }
        if (m_FontSize != null) {
            element.setAttribute("font-size", m_FontSize.toString());
        }
        if (m_FontBold != null) {
            element.setAttribute("font-bold", m_FontBold ? "Yes" : "No");
        }
        if (m_FontItalic != null) {
            element.setAttribute("font-italic", m_FontItalic ? "Yes" : "No");
        }
        if (m_FontColor != null) {
            element.setAttribute("font-color", m_FontColor.toString());
        }
        if (m_FontUnderline != null) {
            element.setAttribute("font-underline", m_FontUnderline ? "Yes" : "No");
        }
        if (m_FontStrikethrough != null) {
            element.setAttribute("font-strikethrough", m_FontStrikethrough ? "Yes" : "No");
        }
        if (m_BackgroundTopLeft != null) {
            element.setAttribute("background-top-left", m_BackgroundTopLeft.toString());
        }
        if (m_BackgroundBottomRight != null) {
            element.setAttribute("background-bottom-right", m_BackgroundBottomRight.toString());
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
        if (m_Title != null) {
            element.setAttribute("title", m_Title.toString());
        }
        super.copyAttrs(element);
    }

    /**
     * The cast only narrows the result of RawModelElement.shallowCopy; a result of any other class
     * would throw ClassCastException.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (CubeHeader) super.shallowCopy();
    }

    /**
     * Returns the local value, or else the default resolved for own index 0, which is null when no
     * style level supplies one.
     */
    public String getTextAlign() {
        if (m_TextAlign != null) {
            return m_TextAlign;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 0);
    }

    public void setTextAlign(String value) {
        m_TextAlign = value;
    }

    public String getFontName() {
        if (m_FontName != null) {
            return m_FontName;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 1);
    }

    public void setFontName(String value) {
        m_FontName = value;
    }

    /**
     * Unlike the String getters, the numeric getters never return null. With no local size and no
     * default anywhere the result is 0; with no local size and a style entry of 10 it is 10.
     */
    public int getFontSize() {
        Integer v = m_FontSize;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 2);
        }
        return v == null ? 0 : v.intValue();
    }

    /**
     * Of the two overloads, the int form always stores a value. The Integer form also accepts
     * null, which clears the local value so the getter falls back to the default again.
     */
    public void setFontSize(int value) {
        m_FontSize = Integer.valueOf(value);
    }

    public void setFontSize(Integer value) {
        m_FontSize = value;
    }

    /**
     * A null from both the field and the default chain reads as false, the same rule every boolean
     * getter here follows.
     */
    public boolean isFontBold() {
        Boolean v = m_FontBold;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 3);
        }
        return v != null && v.booleanValue();
    }

    public void setFontBold(boolean value) {
        m_FontBold = Boolean.valueOf(value);
    }

    public void setFontBold(Boolean value) {
        m_FontBold = value;
    }

    public boolean isFontItalic() {
        Boolean v = m_FontItalic;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 4);
        }
        return v != null && v.booleanValue();
    }

    public void setFontItalic(boolean value) {
        m_FontItalic = Boolean.valueOf(value);
    }

    public void setFontItalic(Boolean value) {
        m_FontItalic = value;
    }

    public String getFontColor() {
        if (m_FontColor != null) {
            return m_FontColor;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 5);
    }

    public void setFontColor(String value) {
        m_FontColor = value;
    }

    public boolean isFontUnderline() {
        Boolean v = m_FontUnderline;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 6);
        }
        return v != null && v.booleanValue();
    }

    public void setFontUnderline(boolean value) {
        m_FontUnderline = Boolean.valueOf(value);
    }

    public void setFontUnderline(Boolean value) {
        m_FontUnderline = value;
    }

    public boolean isFontStrikethrough() {
        Boolean v = m_FontStrikethrough;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 7);
        }
        return v != null && v.booleanValue();
    }

    public void setFontStrikethrough(boolean value) {
        m_FontStrikethrough = Boolean.valueOf(value);
    }

    public void setFontStrikethrough(Boolean value) {
        m_FontStrikethrough = value;
    }

    public String getBackgroundTopLeft() {
        if (m_BackgroundTopLeft != null) {
            return m_BackgroundTopLeft;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 8);
    }

    public void setBackgroundTopLeft(String value) {
        m_BackgroundTopLeft = value;
    }

    public String getBackgroundBottomRight() {
        if (m_BackgroundBottomRight != null) {
            return m_BackgroundBottomRight;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 9);
    }

    public void setBackgroundBottomRight(String value) {
        m_BackgroundBottomRight = value;
    }

    public int getPaddingLeft() {
        Integer v = m_PaddingLeft;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 10);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 11);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 12);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 13);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setPaddingBottom(int value) {
        m_PaddingBottom = Integer.valueOf(value);
    }

    public void setPaddingBottom(Integer value) {
        m_PaddingBottom = value;
    }

    public String getBorderStyle() {
        if (m_BorderStyle != null) {
            return m_BorderStyle;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 14);
    }

    public void setBorderStyle(String value) {
        m_BorderStyle = value;
    }

    public int getBorderWidth() {
        Integer v = m_BorderWidth;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 15);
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
        return (String) getDefaultPropertyValue(m_IndexOffset + 16);
    }

    public void setBorderColor(String value) {
        m_BorderColor = value;
    }

    public boolean isBorderLeft() {
        Boolean v = m_BorderLeft;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 17);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 18);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 19);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 20);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderBottom(boolean value) {
        m_BorderBottom = Boolean.valueOf(value);
    }

    public void setBorderBottom(Boolean value) {
        m_BorderBottom = value;
    }

    /**
     * Title is own index 21, the last one, which fixes getPropertyCount at m_IndexOffset + 22.
     */
    public String getTitle() {
        if (m_Title != null) {
            return m_Title;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 21);
    }

    public void setTitle(String value) {
        m_Title = value;
    }

    /**
     * Ordered CubeLevel children. getItemList and getItemIterator hand out this live list, so
     * anything added or removed through them changes the header directly.
     */
    protected java.util.List<CubeLevel> m_Items = new java.util.ArrayList<CubeLevel>();

    /**
     * Appends at the end with no null or duplicate check.
     */
    public void addItem(CubeLevel level) {
        m_Items.add(level);
    }

    public int getItemCount() {
        return m_Items.size();
    }

    /**
     * Throws IndexOutOfBoundsException when i is negative or not less than getItemCount().
     */
    public CubeLevel getItem(int i) {
        return m_Items.get(i);
    }

    /**
     * ArrayList iterators fail fast: adding an item while iterating makes the next call to next
     * throw ConcurrentModificationException.
     */
    public java.util.Iterator<CubeLevel> getItemIterator() {
        return m_Items.iterator();
    }

    public java.util.List<CubeLevel> getItemList() {
        return m_Items;
    }

    /** The space between the cell edge and its text: the padding. */
    public int getLeftMargin() {
        return getPaddingLeft();
    }

    public int getRightMargin() {
        return getPaddingRight();
    }

    public int getTopMargin() {
        return getPaddingTop();
    }

    public int getBottomMargin() {
        return getPaddingBottom();
    }

    /**
     * Walks every index, including RawModelElement's below m_IndexOffset, and stores the resolved
     * default as a local value wherever none is set. After this call the getters return the stored
     * values without consulting the styles, so a later change to a style no longer shows through.
     * A null default leaves its field null. Each default must have the class of its field, because
     * setPropertyValue turns a mismatch into IllegalArgumentException.
     */
    public void cacheProperties() {
        int n = getPropertyCount();
        for (int i = 0; i < n; ++i) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Adds the own names first and then the superclass names; the Set keeps a single copy of any
     * name that is added twice.
     */
    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * Own indexes run from m_IndexOffset to m_IndexOffset + 21, so the count is the parent's count
     * plus 22.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Gives the same value as getPropertyCount without needing an instance, in the way the static
     * block below reads RawModelElement's count.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Own names are searched first, so a name listed both here and in a superclass maps to this
     * class's index. For example, "TextElement.FontSize" is entry 2 and yields m_IndexOffset + 2.
     * An unknown name is passed to super.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    /**
     * Builds a new Property bound to this object and the absolute index on every call.
     */
    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        return new Property(this, x + m_IndexOffset);
    }

    /**
     * An index at or beyond m_IndexOffset + 22 throws ArrayIndexOutOfBoundsException from the
     * array access, not IllegalArgumentException; the same holds in getPropertyType.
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
     * Each case casts to the boxed type of its field, which selects the Integer or Boolean
     * overload. A null is therefore accepted and clears the local value instead of failing on
     * unboxing. A value of the wrong class raises ClassCastException, which is rethrown as
     * IllegalArgumentException naming the index and the value. For example, index m_IndexOffset +
     * 2 with Integer 14 sets the font size, while the String "14" throws.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setTextAlign((String) value); break;
                case 1: setFontName((String) value); break;
                case 2: setFontSize((Integer) value); break;
                case 3: setFontBold((Boolean) value); break;
                case 4: setFontItalic((Boolean) value); break;
                case 5: setFontColor((String) value); break;
                case 6: setFontUnderline((Boolean) value); break;
                case 7: setFontStrikethrough((Boolean) value); break;
                case 8: setBackgroundTopLeft((String) value); break;
                case 9: setBackgroundBottomRight((String) value); break;
                case 10: setPaddingLeft((Integer) value); break;
                case 11: setPaddingRight((Integer) value); break;
                case 12: setPaddingTop((Integer) value); break;
                case 13: setPaddingBottom((Integer) value); break;
                case 14: setBorderStyle((String) value); break;
                case 15: setBorderWidth((Integer) value); break;
                case 16: setBorderColor((String) value); break;
                case 17: setBorderLeft((Boolean) value); break;
                case 18: setBorderRight((Boolean) value); break;
                case 19: setBorderTop((Boolean) value); break;
                case 20: setBorderBottom((Boolean) value); break;
                case 21: setTitle((String) value); break;
                // An index past 21 is not caught by the ClassCastException handler below, so it
                // leaves the method as this exception.
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    /**
     * Maps the name to an absolute index and passes it to the index-based getPropertyValue. A name
     * this class does not list goes to the superclass.
     */
    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    /**
     * True only for a value set on this element; a value that would come from a style counts as
     * not local.
     */
    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the raw field with no fallback, so null here means the property is unset.
     * cacheProperties and isLocalPropertyValue rely on this.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_TextAlign;
            case 1: return m_FontName;
            case 2: return m_FontSize;
            case 3: return m_FontBold;
            case 4: return m_FontItalic;
            case 5: return m_FontColor;
            case 6: return m_FontUnderline;
            case 7: return m_FontStrikethrough;
            case 8: return m_BackgroundTopLeft;
            case 9: return m_BackgroundBottomRight;
            case 10: return m_PaddingLeft;
            case 11: return m_PaddingRight;
            case 12: return m_PaddingTop;
            case 13: return m_PaddingBottom;
            case 14: return m_BorderStyle;
            case 15: return m_BorderWidth;
            case 16: return m_BorderColor;
            case 17: return m_BorderLeft;
            case 18: return m_BorderRight;
            case 19: return m_BorderTop;
            case 20: return m_BorderBottom;
            case 21: return m_Title;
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
        // Subtracting m_IndexOffset turns the absolute index into a position in the own name
        // table.
        Name propertyName = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            result = m_Style.getValue(propertyName);
        }
        // The parent is asked only about names that StyleManager marks as inherited. It answers
        // with its own resolved value, which may itself come from its style or its defaults.
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            // This level is skipped when there is no resource provider or when the provider has no
            // style for getDefaultStyle().
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                IStyle style = resourceProvider.getStyle(getDefaultStyle());
                if (style != null) {
                    result = style.getValue(propertyName);
                }
            }
        }
        if (result == null) {
            result = DefaultStyle.current().getValue(propertyName);
        }
        return result;
    }

    /**
     * Entry i names own property m_IndexOffset + i. The getters, both switches and
     * m_PropertyTypeStrings depend on this order, so a new property has to go at the same position
     * in all of them.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "TextElement.TextAlign".intern(),
        "TextElement.FontName".intern(),
        "TextElement.FontSize".intern(),
        "TextElement.FontBold".intern(),
        "TextElement.FontItalic".intern(),
        "TextElement.FontColor".intern(),
        "TextElement.FontUnderline".intern(),
        "TextElement.FontStrikethrough".intern(),
        "CubeHeader.BackgroundTopLeft".intern(),
        "CubeHeader.BackgroundBottomRight".intern(),
        "RawElement.PaddingLeft".intern(),
        "RawElement.PaddingRight".intern(),
        "RawElement.PaddingTop".intern(),
        "RawElement.PaddingBottom".intern(),
        "RawElement.BorderStyle".intern(),
        "RawElement.BorderWidth".intern(),
        "RawElement.BorderColor".intern(),
        "Rectangle.BorderLeft".intern(),
        "Rectangle.BorderRight".intern(),
        "Rectangle.BorderTop".intern(),
        "Rectangle.BorderBottom".intern(),
        "CubeHeader.Title".intern(),
    };

    /**
     * Runs parallel to m_PropertyNameStrings and must have the same length. The static block reads
     * entry i for every name, so a shorter table would throw there.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Choice.TextAlignment",
        "String",
        "Point",
        "Boolean",
        "Boolean",
        "Colour",
        "Boolean",
        "Boolean",
        "Colour",
        "Colour",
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
        "String",
    };

    /**
     * Absolute index of the first own property, set once in the static block from
     * RawModelElement's count.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        // Runs after both string tables above have been initialized, because static initializers
        // execute in textual order. For example, if RawModelElement reports 10 properties,
        // TextAlign gets index 10 and Title gets 31.
        try {
            m_IndexOffset = RawModelElement.getStaticPropertyCount();
            int n = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[n];
            m_PropertyTypes = new PropertyType[n];
            for (int i = 0; i < n; ++i) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable t) {
            // A failure is only logged. The class still loads, and any entries not yet filled in
            // m_PropertyNames and m_PropertyTypes stay null.
            logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    /**
     * Concrete subclasses create the new instance, and copyInto fills it.
     */
    public abstract CubeHeader deepCopy();

    /**
     * Copies the superclass state first. The field values are shared references, which does no
     * harm because String, Integer and Boolean are immutable. The item list is rebuilt, so the
     * copy owns its own deep copies of every CubeLevel.
     */
    protected void copyInto(CubeHeader copy) {
        super.copyInto(copy);
        copy.m_TextAlign = m_TextAlign;
        copy.m_FontName = m_FontName;
        copy.m_FontSize = m_FontSize;
        copy.m_FontBold = m_FontBold;
        copy.m_FontItalic = m_FontItalic;
        copy.m_FontColor = m_FontColor;
        copy.m_FontUnderline = m_FontUnderline;
        copy.m_FontStrikethrough = m_FontStrikethrough;
        copy.m_BackgroundTopLeft = m_BackgroundTopLeft;
        copy.m_BackgroundBottomRight = m_BackgroundBottomRight;
        copy.m_PaddingLeft = m_PaddingLeft;
        copy.m_PaddingRight = m_PaddingRight;
        copy.m_PaddingTop = m_PaddingTop;
        copy.m_PaddingBottom = m_PaddingBottom;
        copy.m_BorderStyle = m_BorderStyle;
        copy.m_BorderWidth = m_BorderWidth;
        copy.m_BorderColor = m_BorderColor;
        copy.m_BorderLeft = m_BorderLeft;
        copy.m_BorderRight = m_BorderRight;
        copy.m_BorderTop = m_BorderTop;
        copy.m_BorderBottom = m_BorderBottom;
        copy.m_Title = m_Title;
        copy.m_Items = new java.util.ArrayList<CubeLevel>();
        for (CubeLevel level : m_Items) {
            copy.addItem(level.deepCopy());
        }
    }
}
