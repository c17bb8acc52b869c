/*
 * Holds the display, font, padding, border and width-override attributes of a cube-measure element
 * as nullable fields. Alongside them sit a name, a function, a pattern and a list of CellRender
 * objects that lie outside the indexed property table. Getters return a locally set value or fall
 * back to getDefaultPropertyValue, and the index-based bean methods reach the same fields through
 * switches on index minus m_IndexOffset, leaving lower indexes to RawModelElement. The Format
 * field has its own lifecycle: loaded and dispose pass on to it, and copyInto deep-copies it.
 * deepCopy builds a new instance that copyInto fills.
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
 * Raw model of the <code>cube-measure</code> element; its own properties follow those of RawModelElement,
 * numbered from m_IndexOffset on in the order of CubeMeasureSAXOut.
 */
public class CubeMeasure extends RawModelElement implements IBean, PropertyImplementor {

    /**
     * Returns false for any name, so no property here is reported as hidden.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    public String getTagName() {
        return "cube-measure";
    }

    /**
     * The fields from here through m_WidthOverride are the indexed properties. Each stays null
     * until it is set locally, and while it is null its getter resolves the value through the
     * style chain.
     */
    protected String m_TextAlignment;
    protected String m_IconAlignment;
    protected Boolean m_ShowText;
    protected Boolean m_ShowIcon;
    protected java.util.Locale m_Locale;
    /**
     * This is the only property field that has its own loaded, dispose and deepCopy calls.
     */
    protected Format m_Format;
    protected String m_BackgroundColor;
    protected String m_FontName;
    protected Integer m_FontSize;
    protected Boolean m_FontBold;
    protected Boolean m_FontItalic;
    protected String m_FontColor;
    protected Boolean m_FontUnderline;
    protected Boolean m_FontStrikethrough;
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
    protected String m_WidthOverrideType;
    protected Integer m_WidthOverride;

    /**
     * Runs the superclass hook first, then forwards to a locally set Format. A Format that a
     * getter would take from a style default is not touched.
     */
    public void loaded() {
        super.loaded();
        if (m_Format != null) {
            m_Format.loaded();
        }
    }

    /**
     * m_Format is set to null after dispose, so a later getFormat no longer returns the disposed
     * object and falls back to the default resolved for own index 5.
     */
    public void dispose() {
        super.dispose();
        if (m_Format != null) {
            m_Format.dispose();
            m_Format = null;
        }
    }

    /**
     * Writes only the fields set on this element; booleans become "Yes" or "No". m_TextAlignment
     * is written under the attribute name "text-align". Locale, format, name, function, pattern
     * and the cell renders are not written by this method.
     */
    public void copyAttrs(Element element) {
        if (m_TextAlignment != null) {
            element.setAttribute("text-align", m_TextAlignment.toString());
        }
        if (m_IconAlignment != null) {
            element.setAttribute("icon-align", m_IconAlignment.toString());
        }
        if (m_ShowText != null) {
            element.setAttribute("show-text", m_ShowText ? "Yes" : "No");
        }
        if (m_ShowIcon != null) {
            element.setAttribute("show-icon", m_ShowIcon ? "Yes" : "No");
        }
        if (m_BackgroundColor != null) {
            element.setAttribute("background-color", m_BackgroundColor.toString());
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
        if (m_WidthOverrideType != null) {
            element.setAttribute("width-override-type", m_WidthOverrideType.toString());
        }
        if (m_WidthOverride != null) {
            element.setAttribute("width-override", m_WidthOverride.toString());
        }
        super.copyAttrs(element);
    }

    /**
     * The cast only narrows the superclass result; a result of another class would throw
     * ClassCastException.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (CubeMeasure) super.shallowCopy();
    }

    /**
     * Returns the local alignment, or else the value resolved for own index 0, which may be null.
     */
    public String getTextAlignment() {
        if (m_TextAlignment != null) {
            return m_TextAlignment;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 0);
    }

    public void setTextAlignment(String value) {
        m_TextAlignment = value;
    }

    public String getIconAlignment() {
        if (m_IconAlignment != null) {
            return m_IconAlignment;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 1);
    }

    public void setIconAlignment(String value) {
        m_IconAlignment = value;
    }

    /**
     * An unset flag with no default at any style level reads as false.
     */
    public boolean isShowText() {
        Boolean v = m_ShowText;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 2);
        }
        return v != null && v.booleanValue();
    }

    /**
     * The boolean overload always stores a value. The Boolean overload also takes null, which
     * clears the local flag so the default applies again.
     */
    public void setShowText(boolean value) {
        m_ShowText = Boolean.valueOf(value);
    }

    public void setShowText(Boolean value) {
        m_ShowText = value;
    }

    public boolean isShowIcon() {
        Boolean v = m_ShowIcon;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 3);
        }
        return v != null && v.booleanValue();
    }

    public void setShowIcon(boolean value) {
        m_ShowIcon = Boolean.valueOf(value);
    }

    public void setShowIcon(Boolean value) {
        m_ShowIcon = value;
    }

    /**
     * The resolved default is cast to Locale, so a style entry of any other class throws
     * ClassCastException here.
     */
    public java.util.Locale getLocale() {
        if (m_Locale != null) {
            return m_Locale;
        }
        return (java.util.Locale) getDefaultPropertyValue(m_IndexOffset + 4);
    }

    public void setLocale(java.util.Locale value) {
        m_Locale = value;
    }

    /**
     * Returns the local Format, or else the resolved default, which may be null. The same kind of
     * cast applies as for the locale.
     */
    public Format getFormat() {
        if (m_Format != null) {
            return m_Format;
        }
        return (Format) getDefaultPropertyValue(m_IndexOffset + 5);
    }

    public void setFormat(Format value) {
        m_Format = value;
    }

    public String getBackgroundColor() {
        if (m_BackgroundColor != null) {
            return m_BackgroundColor;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 6);
    }

    public void setBackgroundColor(String value) {
        m_BackgroundColor = value;
    }

    public String getFontName() {
        if (m_FontName != null) {
            return m_FontName;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 7);
    }

    public void setFontName(String value) {
        m_FontName = value;
    }

    /**
     * Never returns null. No local size and no default gives 0; a default of 9 gives 9.
     */
    public int getFontSize() {
        Integer v = m_FontSize;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 8);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setFontSize(int value) {
        m_FontSize = Integer.valueOf(value);
    }

    public void setFontSize(Integer value) {
        m_FontSize = value;
    }

    public boolean isFontBold() {
        Boolean v = m_FontBold;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 9);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 10);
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
        return (String) getDefaultPropertyValue(m_IndexOffset + 11);
    }

    public void setFontColor(String value) {
        m_FontColor = value;
    }

    public boolean isFontUnderline() {
        Boolean v = m_FontUnderline;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 12);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 13);
        }
        return v != null && v.booleanValue();
    }

    public void setFontStrikethrough(boolean value) {
        m_FontStrikethrough = Boolean.valueOf(value);
    }

    public void setFontStrikethrough(Boolean value) {
        m_FontStrikethrough = value;
    }

    /**
     * Padding reads 0 when it is unset everywhere. The margin getters below return these same
     * values.
     */
    public int getPaddingLeft() {
        Integer v = m_PaddingLeft;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 14);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 15);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 16);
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
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 17);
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
        return (String) getDefaultPropertyValue(m_IndexOffset + 18);
    }

    public void setBorderStyle(String value) {
        m_BorderStyle = value;
    }

    /**
     * As with padding, an unset width with no default gives 0.
     */
    public int getBorderWidth() {
        Integer v = m_BorderWidth;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 19);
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
        return (String) getDefaultPropertyValue(m_IndexOffset + 20);
    }

    public void setBorderColor(String value) {
        m_BorderColor = value;
    }

    public boolean isBorderLeft() {
        Boolean v = m_BorderLeft;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 21);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 22);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 23);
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
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 24);
        }
        return v != null && v.booleanValue();
    }

    public void setBorderBottom(boolean value) {
        m_BorderBottom = Boolean.valueOf(value);
    }

    public void setBorderBottom(Boolean value) {
        m_BorderBottom = value;
    }

    public String getWidthOverrideType() {
        if (m_WidthOverrideType != null) {
            return m_WidthOverrideType;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 25);
    }

    public void setWidthOverrideType(String value) {
        m_WidthOverrideType = value;
    }

    /**
     * An unset override with no default gives 0. Its type is a separate property at own index 25,
     * read through getWidthOverrideType.
     */
    public int getWidthOverride() {
        Integer v = m_WidthOverride;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 26);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setWidthOverride(int value) {
        m_WidthOverride = Integer.valueOf(value);
    }

    public void setWidthOverride(Integer value) {
        m_WidthOverride = value;
    }

    /**
     * These are plain bean fields outside the indexed table. They have no style fallback, no index
     * in setPropertyValue and no entry in copyAttrs, and their getters return null while unset.
     */
    protected String m_Name;
    protected String m_Function;
    protected String m_Pattern;
    /**
     * Cell renders kept in insertion order. getCellRenderList hands out this live list, so changes
     * made through it reach this measure.
     */
    protected java.util.List<CellRender> m_CellRenders = new java.util.ArrayList<CellRender>();

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getFunction() {
        return m_Function;
    }

    public void setFunction(String function) {
        m_Function = function;
    }

    public String getPattern() {
        return m_Pattern;
    }

    public void setPattern(String pattern) {
        m_Pattern = pattern;
    }

    /**
     * Appends with no null or duplicate check.
     */
    public void addCellRender(CellRender cellRender) {
        m_CellRenders.add(cellRender);
    }

    public int getCellRenderCount() {
        return m_CellRenders.size();
    }

    /**
     * Throws IndexOutOfBoundsException when i is negative or not less than getCellRenderCount().
     */
    public CellRender getCellRender(int i) {
        return m_CellRenders.get(i);
    }

    /**
     * The iterator fails fast: adding a render during iteration makes the next step throw
     * ConcurrentModificationException.
     */
    public java.util.Iterator<CellRender> getCellRenderIterator() {
        return m_CellRenders.iterator();
    }

    public java.util.List<CellRender> getCellRenderList() {
        return m_CellRenders;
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
     * Fixes every unset property, including the inherited ones below m_IndexOffset, to its
     * currently resolved default by storing it as a local value. From then on the getters stop
     * consulting the styles. A Format taken from a default this way becomes m_Format, so loaded,
     * dispose and copyInto will act on it. A null default leaves its field unset. A default of the
     * wrong class makes setPropertyValue throw IllegalArgumentException.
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
     * Adds the own names before the superclass names; the Set keeps one copy of any name that
     * appears in both.
     */
    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * The parent's count plus the 27 own entries; own indexes run from m_IndexOffset to
     * m_IndexOffset + 26.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Same value as getPropertyCount, but readable without an instance.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Own names take precedence over the superclass. For example, "CubeMeasure.ShowIcon" is entry
     * 3 and yields m_IndexOffset + 3, while a name not in the table is passed to super.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    /**
     * Creates a new Property bound to this measure and the absolute index on every call.
     */
    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        return new Property(this, x + m_IndexOffset);
    }

    /**
     * An index at or past m_IndexOffset + 27 throws ArrayIndexOutOfBoundsException from the array,
     * here and in getPropertyType.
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
     * Each case casts to the field's boxed or object type, so null is accepted and clears the
     * local value. A value of the wrong class is rethrown as IllegalArgumentException that carries
     * the index and the value. For example, m_IndexOffset + 4 needs a java.util.Locale, and
     * m_IndexOffset + 8 with Integer 11 sets the font size. setFormat only assigns, so the
     * previous Format does not get a dispose call here.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setTextAlignment((String) value); break;
                case 1: setIconAlignment((String) value); break;
                case 2: setShowText((Boolean) value); break;
                case 3: setShowIcon((Boolean) value); break;
                case 4: setLocale((java.util.Locale) value); break;
                case 5: setFormat((Format) value); break;
                case 6: setBackgroundColor((String) value); break;
                case 7: setFontName((String) value); break;
                case 8: setFontSize((Integer) value); break;
                case 9: setFontBold((Boolean) value); break;
                case 10: setFontItalic((Boolean) value); break;
                case 11: setFontColor((String) value); break;
                case 12: setFontUnderline((Boolean) value); break;
                case 13: setFontStrikethrough((Boolean) value); break;
                case 14: setPaddingLeft((Integer) value); break;
                case 15: setPaddingRight((Integer) value); break;
                case 16: setPaddingTop((Integer) value); break;
                case 17: setPaddingBottom((Integer) value); break;
                case 18: setBorderStyle((String) value); break;
                case 19: setBorderWidth((Integer) value); break;
                case 20: setBorderColor((String) value); break;
                case 21: setBorderLeft((Boolean) value); break;
                case 22: setBorderRight((Boolean) value); break;
                case 23: setBorderTop((Boolean) value); break;
                case 24: setBorderBottom((Boolean) value); break;
                case 25: setWidthOverrideType((String) value); break;
                case 26: setWidthOverride((Integer) value); break;
                // An index past 26 escapes as this exception, since the handler below catches only
                // ClassCastException.
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    /**
     * Converts the name to an absolute index and uses the index-based getPropertyValue; a name not
     * in this class goes to the superclass.
     */
    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    /**
     * True only when the value is set on this measure itself; a value that would come from a style
     * does not count.
     */
    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the field as stored, with no fallback, so null means unset. cacheProperties depends
     * on this to find the gaps to fill.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_TextAlignment;
            case 1: return m_IconAlignment;
            case 2: return m_ShowText;
            case 3: return m_ShowIcon;
            case 4: return m_Locale;
            case 5: return m_Format;
            case 6: return m_BackgroundColor;
            case 7: return m_FontName;
            case 8: return m_FontSize;
            case 9: return m_FontBold;
            case 10: return m_FontItalic;
            case 11: return m_FontColor;
            case 12: return m_FontUnderline;
            case 13: return m_FontStrikethrough;
            case 14: return m_PaddingLeft;
            case 15: return m_PaddingRight;
            case 16: return m_PaddingTop;
            case 17: return m_PaddingBottom;
            case 18: return m_BorderStyle;
            case 19: return m_BorderWidth;
            case 20: return m_BorderColor;
            case 21: return m_BorderLeft;
            case 22: return m_BorderRight;
            case 23: return m_BorderTop;
            case 24: return m_BorderBottom;
            case 25: return m_WidthOverrideType;
            case 26: return m_WidthOverride;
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
        // Turns the absolute index back into a position in the own name table.
        Name propertyName = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            result = m_Style.getValue(propertyName);
        }
        // Only names that StyleManager marks as inherited consult the parent, which answers with
        // its own resolved value.
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            // Skipped when there is no resource provider or when the provider has no style for
            // getDefaultStyle(); the global default then decides.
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
     * Entry i is own property m_IndexOffset + i. The getters, both switches, the type table and
     * copyInto must follow this order, so a new property belongs at the same position in each.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "CubeMeasure.TextAlignment".intern(),
        "CubeMeasure.IconAlignment".intern(),
        "CubeMeasure.ShowText".intern(),
        "CubeMeasure.ShowIcon".intern(),
        "Common.Locale".intern(),
        "CubeMeasure.Format".intern(),
        "Common.BackgroundColor".intern(),
        "TextElement.FontName".intern(),
        "TextElement.FontSize".intern(),
        "TextElement.FontBold".intern(),
        "TextElement.FontItalic".intern(),
        "TextElement.FontColor".intern(),
        "TextElement.FontUnderline".intern(),
        "TextElement.FontStrikethrough".intern(),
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
        "CubeMeasure.WidthOverrideType".intern(),
        "CubeMeasure.WidthOverride".intern(),
    };

    /**
     * Parallel to the name table and of the same length. The static block reads entry i for every
     * name, so a shorter table would throw during initialization.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Choice.HorizontalAlignment",
        "Choice.LeftRightAlignment",
        "Boolean",
        "Boolean",
        "Locale",
        "Format",
        "Colour",
        "String",
        "Point",
        "Boolean",
        "Boolean",
        "Colour",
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
        "Choice.WidthOverride",
        "Twip",
    };

    /**
     * Absolute index of the first own property, set once from RawModelElement's count.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        // Runs after both string tables have been filled, because static initializers execute in
        // textual order. For example, with 10 properties in RawModelElement, TextAlignment becomes
        // index 10 and WidthOverride becomes 36.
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
            // The error is only logged. The class still loads, and any name or type not yet filled
            // stays null.
            logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    /**
     * Builds a plain CubeMeasure, whatever the runtime class of this object, and lets copyInto
     * fill it.
     */
    public CubeMeasure deepCopy() {
        CubeMeasure copy = new CubeMeasure();
        copyInto(copy);
        return copy;
    }

    /**
     * Copies the superclass state first. The Format is deep-copied, so the copy and the original
     * can each be disposed on their own; with no local Format the copy keeps its own value, which
     * is null for a fresh instance from deepCopy. Locale, String and boxed values are immutable
     * and shared. The render list is a new ArrayList holding the same CellRender objects, so
     * adding or removing renders affects one measure only, while a change inside a CellRender
     * shows in both.
     */
    protected void copyInto(CubeMeasure copy) {
        super.copyInto(copy);
        copy.m_TextAlignment = m_TextAlignment;
        copy.m_IconAlignment = m_IconAlignment;
        copy.m_ShowText = m_ShowText;
        copy.m_ShowIcon = m_ShowIcon;
        copy.m_Locale = m_Locale;
        if (m_Format != null) {
            copy.m_Format = m_Format.deepCopy();
        }
        copy.m_BackgroundColor = m_BackgroundColor;
        copy.m_FontName = m_FontName;
        copy.m_FontSize = m_FontSize;
        copy.m_FontBold = m_FontBold;
        copy.m_FontItalic = m_FontItalic;
        copy.m_FontColor = m_FontColor;
        copy.m_FontUnderline = m_FontUnderline;
        copy.m_FontStrikethrough = m_FontStrikethrough;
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
        copy.m_WidthOverrideType = m_WidthOverrideType;
        copy.m_WidthOverride = m_WidthOverride;
        copy.m_Name = m_Name;
        copy.m_Function = m_Function;
        copy.m_Pattern = m_Pattern;
        copy.m_CellRenders = new java.util.ArrayList<CellRender>(m_CellRenders);
    }
}
