/*
 * Holds the text formatting and link properties of a report element (alignment, font, indent,
 * colour, vertical alignment, URL, keep-together) on top of the properties of RawElement. Its
 * fourteen properties are numbered after the inherited ones, so index-based access can route by
 * range. Each property is a nullable local field: getters return the local value or fall back to
 * getDefaultPropertyValue, which consults the element's style, a parent value, the resource
 * provider's default style and finally the global default. The static block must run before any
 * indexing, because it fixes m_IndexOffset and builds the name and type tables that the getters,
 * setPropertyValue and getLocalPropertyValue all index in the same order.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

public abstract class TextElement extends RawElement
        implements IBean, PropertyImplementor,
            ITextElement, ISplittableElement {
    /**
     * No property name is reported as hidden, whatever is passed.
     */
    public static boolean isHidden(final String prop) {
        return false;
    }

    public String getTagName() {
        return "text-element";
    }
    
    /**
     * Only defers to the superclass; the text properties need no extra post-load step here.
     */
    public void loaded() {
        super.loaded();
    }

    /**
     * Holds nothing to release, so it does nothing.
     */
    public void dispose() {
    }

    /**
     * Writes only properties set locally on this element, so values resolved from styles or
     * defaults are not serialized. Booleans become "Yes" or "No", the form TextElementSAX parses
     * back. The superclass attributes are added last.
     */
    public void copyAttrs(final Element el) {
        if (m_TextAlign != null) {
            el.setAttribute("text-align", m_TextAlign);
        }

        if (m_FontName != null) {
            el.setAttribute("font-name", m_FontName);
        }

        if (m_FontSize != null) {
            el.setAttribute("font-size", m_FontSize.toString());
        }

        if (m_FontBold != null) {
            el.setAttribute("font-bold", m_FontBold ? "Yes" : "No");
        }

        if (m_FontItalic != null) {
            el.setAttribute("font-italic", m_FontItalic ? "Yes" : "No");
        }

        if (m_FontUnderline != null) {
            el.setAttribute("font-underline", m_FontUnderline ? "Yes" : "No");
        }

        if (m_FontStrikethrough != null) {
            el.setAttribute("font-strikethrough", m_FontStrikethrough ? "Yes" : "No");
        }

        if (m_FirstLineIndent != null) {
            el.setAttribute("text-indent", m_FirstLineIndent.toString());
        }

        if (m_FontColor != null) {
            el.setAttribute("font-color", m_FontColor);
        }

        if (m_VerticalAlign != null) {
            el.setAttribute("vertical-align", m_VerticalAlign);
        }

        if (m_URL != null) {
            el.setAttribute("url", m_URL);
        }

        if (m_URLDescription != null) {
            el.setAttribute("url-description", m_URLDescription);
        }

        if (m_URLTarget != null) {
            el.setAttribute("url-target", m_URLTarget);
        }

        if (m_KeepTogether != null) {
            el.setAttribute("keep-together", m_KeepTogether ? "Yes" : "No");
        }

        super.copyAttrs(el);
    }

    public abstract TextElement deepCopy();

    /**
     * Narrows the superclass copy to TextElement; a superclass result of another type throws
     * ClassCastException.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (TextElement)super.shallowCopy();
    }

    /**
     * Raised by most setters and by setPropertyValue; a caller holding an earlier reading can tell
     * the element changed when the number differs.
     */
    public int getModificationCount() {
        return m_ModificationCount;
    }

    /**
     * Boxes the value so it can be compared with the inherited Integer; the count rises only on a
     * real change, e.g. setTop(10) when the top is already 10 leaves it as is.
     */
    public void setTop(int _val) {
        Integer _nextVal = _val;

        if (!_nextVal.equals(m_Top)) {
            super.setTop(_nextVal);
            m_ModificationCount++;
        }
    }

    public void setLeft(int _val) {
        Integer _nextVal = _val;

        if (!_nextVal.equals(m_Left)) {
            super.setLeft(_nextVal);
            m_ModificationCount++;
        }
    }

    public void setWidth(int _val) {
        Integer _nextVal = _val;

        if (!_nextVal.equals(m_Width)) {
            super.setWidth(_nextVal);
            m_ModificationCount++;
        }
    }

    public void setHeight(int _val) {
        Integer _nextVal = _val;

        if (!_nextVal.equals(m_Height)) {
            super.setHeight(_val);
            m_ModificationCount++;
        }
    }

    /**
     * Requires a non-null argument, since equals is called on it; as in the int overloads, the
     * count rises only when the value differs from the inherited one.
     */
    public void setTop(Integer _val) {
        if (!_val.equals(m_Top)) {
            super.setTop(_val);
            m_ModificationCount++;
        }
    }

    public void setLeft(Integer _val) {
        if (!_val.equals(m_Left)) {
            super.setLeft(_val);
            m_ModificationCount++;
        }
    }

    public void setWidth(Integer _val) {
        if (!_val.equals(m_Width)) {
            super.setWidth(_val);
            m_ModificationCount++;
        }
    }

    public void setHeight(Integer _val) {
        if (!_val.equals(m_Height)) {
            super.setHeight(_val);
            m_ModificationCount++;
        }
    }

    /**
     * Walks every property index, inherited ones included, and stores the resolved default into
     * each one with no local value, so later changes to styles or parents no longer affect those
     * properties. Through setPropertyValue, each filled text property except vertical alignment,
     * the link ones and keep-together also raises the modification count.
     */
    public void cacheProperties() {
        final int _count = getPropertyCount();
        for (int i = 0; i < _count; ++i) {
            final Object _cur = getLocalPropertyValue(i);
            if (_cur == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Incremented by setters; nothing in this class resets it, and copyInto does not carry it over
     * to a copy.
     */
    private int m_ModificationCount;

    /**
     * Returns the local alignment, or the resolved default at this class's first slot, offset + 0;
     * the other getters follow the same pattern with the next slots, in m_PropertyNameStrings
     * order.
     */
    public String getTextAlign() {
        if (m_TextAlign != null) {
            return m_TextAlign;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 1 - 1);
        }
    }

    public void setTextAlign(String _val) {
        m_TextAlign = _val;
        m_ModificationCount++;
    }

    protected String m_TextAlign;

    public String getFontName() {
        if (m_FontName != null) {
            return m_FontName;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 2 - 1);
        }
    }

    public void setFontName(String _val) {
        m_FontName = _val;
        m_ModificationCount++;
    }

    protected String m_FontName;

    /**
     * Unboxes the resolved value, so a default chain that yields null for font size throws
     * NullPointerException; the boolean getters below behave the same way.
     */
    public int getFontSize() {
        Integer _val = m_FontSize;

        if (_val == null) {
            _val = (Integer)getDefaultPropertyValue(m_IndexOffset + 3 - 1);
        }

        return _val.intValue();
    }

    /**
     * Clamps negative sizes to zero, e.g. -4 is stored as 0.
     */
    public void setFontSize(int _val) {
        if (_val < 0) {
            _val = 0;
        }
        Integer _nextVal = _val;

        m_FontSize = _nextVal;
        m_ModificationCount++;
    }

    /**
     * A null argument is kept and clears the local size, so the default applies again; negatives
     * are clamped as in the int overload. setPropertyValue also routes font size through here.
     */
    public void setFontSize(Integer _val) {
        if (_val != null) {
            if (_val.intValue() < 0) {
                _val = 0;
            }
        }
        m_FontSize = _val;
        m_ModificationCount++;
    }

    protected Integer m_FontSize;

    public boolean isFontBold() {
        Boolean _val = m_FontBold;

        if (_val == null) {
            _val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 4 - 1);
        }

        return _val.booleanValue();
    }

    public void setFontBold(boolean _val) {
        Boolean _nextVal = _val;

        m_FontBold = _nextVal;
        m_ModificationCount++;
    }

    /**
     * Null clears the local value, so isFontBold falls back to the default chain.
     */
    public void setFontBold(Boolean _val) {
        m_FontBold = _val;
        m_ModificationCount++;
    }

    protected Boolean m_FontBold;

    public boolean isFontItalic() {
        Boolean _val = m_FontItalic;

        if (_val == null) {
            _val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 5 - 1);
        }

        return _val.booleanValue();
    }

    public void setFontItalic(boolean _val) {
        Boolean _nextVal = _val;

        m_FontItalic = _nextVal;
        m_ModificationCount++;
    }

    public void setFontItalic(Boolean _val) {
        m_FontItalic = _val;
        m_ModificationCount++;
    }

    protected Boolean m_FontItalic;

    public boolean isFontUnderline() {
        Boolean _val = m_FontUnderline;

        if (_val == null) {
            _val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 6 - 1);
        }

        return _val.booleanValue();
    }

    public void setFontUnderline(boolean _val) {
        Boolean _nextVal = _val;

        m_FontUnderline = _nextVal;
        m_ModificationCount++;
    }

    public void setFontUnderline(Boolean _val) {
        m_FontUnderline = _val;
        m_ModificationCount++;
    }

    protected Boolean m_FontUnderline;

    public boolean isFontStrikethrough() {
        Boolean _val = m_FontStrikethrough;

        if (_val == null) {
            _val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 7 - 1);
        }

        return _val.booleanValue();
    }

    public void setFontStrikethrough(boolean _val) {
        Boolean _nextVal = _val;

        m_FontStrikethrough = _nextVal;
        m_ModificationCount++;
    }

    public void setFontStrikethrough(Boolean _val) {
        m_FontStrikethrough = _val;
        m_ModificationCount++;
    }

    protected Boolean m_FontStrikethrough;

    public int getFirstLineIndent() {
        Integer _val = m_FirstLineIndent;

        if (_val == null) {
            _val = (Integer)getDefaultPropertyValue(m_IndexOffset + 8 - 1);
        }

        return _val.intValue();
    }

    /**
     * Unlike setFontSize there is no range check; a negative indent is stored as given.
     */
    public void setFirstLineIndent(int _val) {
        Integer _nextVal = _val;

        m_FirstLineIndent = _nextVal;
        m_ModificationCount++;
    }

    public void setFirstLineIndent(Integer _val) {
        m_FirstLineIndent = _val;
        m_ModificationCount++;
    }

    protected Integer m_FirstLineIndent;

    public String getFontColor() {
        if (m_FontColor != null) {
            return m_FontColor;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 9 - 1);
        }
    }

    public void setFontColor(String _val) {
        m_FontColor = _val;
        m_ModificationCount++;
    }

    protected String m_FontColor;

    public String getVerticalAlign() {
        if (m_VerticalAlign != null) {
            return m_VerticalAlign;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 10 - 1);
        }
    }

    /**
     * Like the URL, URL description, URL target and keep-together setters below, this leaves the
     * modification count unchanged.
     */
    public void setVerticalAlign(String _val) {
        m_VerticalAlign = _val;
    }

    protected String m_VerticalAlign;

    public String getURL() {
        if (m_URL != null) {
            return m_URL;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 11 - 1);
        }
    }

    /**
     * Trims surrounding whitespace, e.g. " page.html " becomes "page.html"; null stays null.
     */
    public void setURL(String _val) {
        m_URL = _val;
        if (m_URL != null) {
            m_URL = m_URL.trim();
        }
    }

    protected String m_URL;

    public String getURLDescription() {
        if (m_URLDescription != null) {
            return m_URLDescription;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 12 - 1);
        }
    }

    public void setURLDescription(String _val) {
        m_URLDescription = _val;
    }

    protected String m_URLDescription;

    public String getURLTarget() {
        if (m_URLTarget != null) {
            return m_URLTarget;
        } else {
            return (String)getDefaultPropertyValue(m_IndexOffset + 13 - 1);
        }
    }

    public void setURLTarget(String _val) {
        m_URLTarget = _val;
    }

    protected String m_URLTarget;

    public boolean isKeepTogether() {
        Boolean _val = m_KeepTogether;

        if (_val == null) {
            _val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 14 - 1);
        }

        return _val.booleanValue();
    }

    public void setKeepTogether(boolean _val) {
        Boolean _nextVal = _val;

        m_KeepTogether = _nextVal;
    }

    public void setKeepTogether(Boolean _val) {
        m_KeepTogether = _val;
    }

    protected Boolean m_KeepTogether;

    /**
     * Adds this class's fourteen names first, then lets the superclass add its own.
     */
    public void getPropertyNames(final Set<Name> names) {
        names.addAll(Arrays.asList(TextElement.m_PropertyNames));
        super.getPropertyNames(names);
    }

    /**
     * Inherited properties take indices 0 to offset - 1 and this class's follow, so with an offset
     * of 20 the count is 34.
     */
    public int getPropertyCount() {
        return m_IndexOffset + TextElement.m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + TextElement.m_PropertyNameStrings.length;
    }

    /**
     * Searches this class's names first: a hit is shifted by the offset, e.g.
     * "TextElement.FontSize" at position 2 gives offset + 2, and a miss is delegated to the
     * superclass.
     */
    public int getPropertyIndex(final String name) {
        final int _ret = BeanUtil.indexOf(name, TextElement.m_PropertyNameStrings);
        if (_ret < 0) {
            return super.getPropertyIndex(name);
        }
        return _ret + m_IndexOffset;
    }

    /**
     * Same lookup as getPropertyIndex, but the resulting index is wrapped in a Property bound to
     * this element.
     */
    public com.alvator.property.Property getProperty(final com.alvator.i18n.Name name) {
        final int _resultIdx = BeanUtil.indexOf(name.getName(), TextElement.m_PropertyNameStrings);
        if (_resultIdx < 0) {
            return super.getProperty(name);
        }

        final int _idx = _resultIdx + m_IndexOffset;
        return new com.alvator.property.Property(this, _idx);
    }

    /**
     * Indices below the offset go to the superclass; one at or past offset + 14 throws
     * ArrayIndexOutOfBoundsException.
     */
    public com.alvator.i18n.Name getPropertyName(final int idx) {
        if (idx < m_IndexOffset) {
            return super.getPropertyName(idx);
        }
        return TextElement.m_PropertyNames[idx - m_IndexOffset];
    }

    public PropertyType getPropertyType(final int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * Case numbers are positions in m_PropertyNameStrings and must keep that order. A value of the
     * wrong type throws ClassCastException, which the catch rewraps, as it does the unknown-index
     * exception; the index in that message is then the local position, not the global one.
     */
    public void setPropertyValue(int index, final Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            index -= m_IndexOffset;
            switch (index) {
                case 0:
                    m_TextAlign = (String)value;
                    m_ModificationCount++;
                    break;
                case 1:
                    m_FontName = (String)value;
                    m_ModificationCount++;
                    break;
                // Goes through the setter so a negative size is clamped and the count is raised
                // there.
                case 2:
                    setFontSize((Integer)value);
                    break;
                case 3:
                    m_FontBold = (Boolean)value;
                    m_ModificationCount++;
                    break;
                case 4:
                    m_FontItalic = (Boolean)value;
                    m_ModificationCount++;
                    break;
                case 5:
                    m_FontUnderline = (Boolean)value;
                    m_ModificationCount++;
                    break;
                case 6:
                    m_FontStrikethrough = (Boolean)value;
                    m_ModificationCount++;
                    break;
                case 7:
                    m_FirstLineIndent = (Integer)value;
                    m_ModificationCount++;
                    break;
                case 8:
                    m_FontColor = (String)value;
                    m_ModificationCount++;
                    break;
                case 9:
                    m_VerticalAlign = (String)value;
                    break;
                case 10:
                    // Trimmed like setURL, so both paths store the same form.
                    m_URL = (String)value;
                    if (m_URL != null) {
                        m_URL = m_URL.trim();
                    }
                    break;
                case 11:
                    m_URLDescription = (String)value;
                    break;
                case 12:
                    m_URLTarget = (String)value;
                    break;
                case 13:
                    m_KeepTogether = (Boolean)value;
                    break;
                default:
                    throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (final Exception e) {
            // A null value is reported as null in place of its class.
            throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e, e);
        }
    }

    /**
     * Names this class does not own are resolved by the superclass; owned ones go through the
     * index-based getPropertyValue.
     */
    public Object getPropertyValue(final Name name) {
        final int _resultIdx = BeanUtil.indexOf(name.getName(), TextElement.m_PropertyNameStrings);
        if (_resultIdx < 0) {
            return super.getPropertyValue(name);
        }

        return getPropertyValue(_resultIdx + m_IndexOffset);
    }

    /**
     * True only for a value stored on this element, not one that comes from a style, parent or
     * default.
     */
    public boolean isLocalPropertyValue(final int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the raw field, possibly null, with no fallback; cacheProperties and
     * isLocalPropertyValue depend on seeing that null.
     */
    protected Object getLocalPropertyValue(final int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch ((index - m_IndexOffset)) {
            case 0:
                return m_TextAlign;
            case 1:
                return m_FontName;
            case 2:
                return m_FontSize;
            case 3:
                return m_FontBold;
            case 4:
                return m_FontItalic;
            case 5:
                return m_FontUnderline;
            case 6:
                return m_FontStrikethrough;
            case 7:
                return m_FirstLineIndent;
            case 8:
                return m_FontColor;
            case 9:
                return m_VerticalAlign;
            case 10:
                return m_URL;
            case 11:
                return m_URLDescription;
            case 12:
                return m_URLTarget;
            case 13:
                return m_KeepTogether;
            default:
                throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    /**
     * The first non-null source wins; the parent is asked only for names StyleManager marks as
     * inherited, and the result is still null if no source has the name.
     */
    protected Object getDefaultPropertyValue(final int index) {
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        // Lookup order: own style, inherited parent value, provider's default style, global default.
        Object _ret = null;
        // Maps the global index back to this class's table, e.g. offset + 9 gives
        // Common.VerticalAlignment.
        final Name _name = m_PropertyNames[index - m_IndexOffset];

        if (m_Style != null) {
            _ret = m_Style.getValue(_name);
        }

        if (_ret == null && StyleManager.isInherited(_name)) {
            final IStyledElement p = getParentStyledElement();
            if (p != null) {
                _ret = p.getPropertyValue(_name);
            }
        }

        if (_ret == null) {
            final IResourceProvider provider = getResourceProvider();
            if (provider != null) {
                final IStyle temp = provider.getStyle(getDefaultStyle());
                if (temp != null) {
                    _ret = temp.getValue(_name);
                }
            }
        }
        if (_ret == null) {
            _ret = DefaultStyle.current().getValue(_name);
        }
        return _ret;
    }

    /**
     * Number of RawElement properties, set once by the static block; this class's indices start
     * here.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    /**
     * Order defines the property indices and must match m_PropertyTypeStrings, the switch cases
     * and the getter slots.
     */
    private static String[] m_PropertyNameStrings = {"TextElement.TextAlign".intern(), "TextElement.FontName".intern(), "TextElement.FontSize".intern(), "TextElement.FontBold".intern(), "TextElement.FontItalic".intern(), "TextElement.FontUnderline".intern(), "TextElement.FontStrikethrough".intern(), "TextElement.FirstLineIndent".intern(), "TextElement.FontColor".intern(), "Common.VerticalAlignment".intern(), "Common.URL".intern(), "Common.URLDescription".intern(), "Common.URLTarget".intern(), "Common.KeepTogether".intern()};
    /**
     * Type names parallel to m_PropertyNameStrings, one per property, so both arrays must keep the
     * same length.
     */
    private static String[] m_PropertyTypeStrings = {"Choice.TextAlignment", "String", "Point", "Boolean", "Boolean", "Boolean", "Boolean", "Twip", "Colour", "Choice.VerticalAlignment", "String", "String", "Choice.URLTarget", "Boolean"};

    static {
        // Any failure is logged rather than rethrown, so class loading succeeds even if the tables
        // are left unset or partly filled.
        try {
            // Read from RawElement at load time so every index computed here lands after the
            // inherited ones.
            m_IndexOffset = RawElement.getStaticPropertyCount();
            final int _count = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[_count];
            m_PropertyTypes = new PropertyType[_count];

            for (int i = 0; i < _count; ++i) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (final Throwable t) {
            logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    /**
     * Copies only the local field references, so unset fields stay unset in the copy and resolve
     * through its own default chain; the modification count is not copied.
     */
    protected void copyInto(TextElement copy) {
        super.copyInto(copy);
        
        copy.m_TextAlign = m_TextAlign;
        copy.m_FontName = m_FontName;
        copy.m_FontSize = m_FontSize;
        copy.m_FontBold = m_FontBold;
        copy.m_FontItalic = m_FontItalic;
        copy.m_FontUnderline = m_FontUnderline;
        copy.m_FontStrikethrough = m_FontStrikethrough;
        copy.m_FirstLineIndent = m_FirstLineIndent;
        copy.m_FontColor = m_FontColor;
        copy.m_VerticalAlign = m_VerticalAlign;
        copy.m_URL = m_URL;
        copy.m_URLDescription = m_URLDescription;
        copy.m_URLTarget = m_URLTarget;
        copy.m_KeepTogether = m_KeepTogether;
    }
}
