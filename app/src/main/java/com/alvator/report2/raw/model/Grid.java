/*
 * Holds the grid-specific layout settings of a text element and exposes them both as typed getters
 * and setters and as indexed properties numbered after all of TextElement's. Each field stays null
 * until set, and getters then fall back to getDefaultPropertyValue. The static name and type
 * tables, the two switch statements and the getters' index arithmetic share one slot order, so
 * adding or moving a property means changing all of them together. Copying, attribute export and
 * the property-name set are built from the same fields.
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
import java.util.Locale;
import java.util.Set;

public class Grid extends TextElement
    implements IBean, PropertyImplementor
{

    public Grid()
    {
    }

    /**
     * Returns true for six property names kept out of view, including this grid's own
     * Grid.AutoWrap. getPropertyNames removes the same six names, so the two lists must stay in
     * step.
     */
    public static boolean isHidden(String propertyName)
    {
        if(BeanUtil.methodMatches(propertyName, "RawElement.Growable"))
            return true;
        if(BeanUtil.methodMatches(propertyName, "RawElement.Shrinkable"))
            return true;
        if(BeanUtil.methodMatches(propertyName, "TextElement.FirstLineIndent"))
            return true;
        if(BeanUtil.methodMatches(propertyName, "TextElement.TextAlign"))
            return true;
        if(BeanUtil.methodMatches(propertyName, "Common.VerticalAlignment"))
            return true;
        return BeanUtil.methodMatches(propertyName, "Grid.AutoWrap");
    }

    public String getTagName()
    {
        return "grid";
    }

    /**
     * Runs the superclass load step first, then forwards it to the nested Format and
     * ControlSource, the only fields here that hold objects with their own load and dispose calls.
     */
    public void loaded()
    {
        super.loaded();
        if(null != m_Format)
            m_Format.loaded();
        if(null != m_ControlSource)
            m_ControlSource.loaded();
    }

    /**
     * Releases the nested Format and ControlSource and clears both fields, so a later getFormat or
     * getControlSource falls back to the default value.
     */
    public void dispose()
    {
        if(null != m_Format)
        {
            if(null != m_Format)
                m_Format.dispose();
            m_Format = null;
        }
        if(null != m_ControlSource)
        {
            if(null != m_ControlSource)
                m_ControlSource.dispose();
            m_ControlSource = null;
        }
    }

    /**
     * Writes only values set locally on this grid, booleans as Yes or No and numbers through
     * toString. Format and ControlSource are not written as attributes here, and the superclass
     * adds its attributes after these.
     */
    public void copyAttrs(Element el)
    {
        if(null != m_Locale)
            el.setAttribute("locale", m_Locale.toString());
        if(null != m_AutoWrap)
            el.setAttribute("auto-wrap", m_AutoWrap.booleanValue() ? "Yes" : "No");
        if(null != m_LineGridMode)
            el.setAttribute("line-grid-mode", m_LineGridMode);
        if(null != m_LineGridProgression)
            el.setAttribute("line-grid-progression", m_LineGridProgression);
        if(null != m_WritingMode)
            el.setAttribute("writing-mode", m_WritingMode);
        if(null != m_GlyphOrientation)
            el.setAttribute("glyph-orientation", m_GlyphOrientation);
        if(null != m_BoxBorderColor)
            el.setAttribute("box-color", m_BoxBorderColor);
        if(null != m_BoxBorderSide)
            el.setAttribute("box-border-side", m_BoxBorderSide.booleanValue() ? "Yes" : "No");
        if(null != m_BoxBorderTop)
            el.setAttribute("box-border-top", m_BoxBorderTop.booleanValue() ? "Yes" : "No");
        if(null != m_BoxBorderBottom)
            el.setAttribute("box-border-bottom", m_BoxBorderBottom.booleanValue() ? "Yes" : "No");
        if(null != m_BoxBorderHeight)
            el.setAttribute("box-border-height", m_BoxBorderHeight.toString());
        if(null != m_CharacterOffsetX)
            el.setAttribute("char-offset-x", m_CharacterOffsetX.toString());
        if(null != m_CharacterOffsetY)
            el.setAttribute("char-offset-y", m_CharacterOffsetY.toString());
        super.copyAttrs(el);
    }

    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        return (Grid)super.shallowCopy();
    }

    /**
     * Walks every index, including those inherited from TextElement, and stores the resolved
     * default into each slot that is still null, so later reads no longer go through the style
     * lookups. Because the value passes through setPropertyValue, a negative default box border
     * height is stored as zero.
     */
    public void cacheProperties()
    {
        int j = getPropertyCount();
        for(int i = 0; i < j; i++)
            if(null == getLocalPropertyValue(i))
                setPropertyValue(i, getDefaultPropertyValue(i));

    }

    /**
     * Returns the local Format or, when none is set, the default for slot m_IndexOffset + 4, the
     * fifth entry of the name table. With an m_IndexOffset of 20, for example, that is index 24,
     * which both switch statements map to case 4, m_Format.
     */
    public Format getFormat()
    {
        if(null != m_Format)
            return m_Format;
        else
            return (Format)getDefaultPropertyValue(m_IndexOffset + 5 - 1);
    }

    public void setFormat(Format value)
    {
        m_Format = value;
    }

    public ControlSource getControlSource()
    {
        if(null != m_ControlSource)
            return m_ControlSource;
        else
            return (ControlSource)getDefaultPropertyValue(m_IndexOffset + 6 - 1);
    }

    public void setControlSource(ControlSource value)
    {
        m_ControlSource = value;
    }

    public Locale getLocale()
    {
		if(m_Locale != null) {
        	return m_Locale;
		} else {
			return (Locale)getDefaultPropertyValue(m_IndexOffset + 1 - 1);
		}
    }

    public void setLocale(Locale value)
    {
        m_Locale = value;
    }

    /**
     * Uses the local flag if set, else the resolved default. If no level of the default chain
     * supplies a Boolean, unboxing throws NullPointerException. The other boolean and int getters
     * below resolve the same way.
     */
    public boolean isAutoWrap()
    {
        Boolean value = m_AutoWrap;
        if(null == value)
            value = (Boolean)getDefaultPropertyValue(m_IndexOffset + 2 - 1);
        return value.booleanValue();
    }

    public void setAutoWrap(boolean value)
    {
        m_AutoWrap = Boolean.valueOf(value);
    }

    public void setAutoWrap(Boolean value)
    {
        m_AutoWrap = value;
    }

    public String getLineGridMode()
    {
		if(m_LineGridMode != null) {
        	return m_LineGridMode;
		} else {
			return (String)getDefaultPropertyValue(m_IndexOffset + 3 - 1);
		}
    }

    public void setLineGridMode(String value)
    {
        m_LineGridMode = value;
    }

    public String getLineGridProgression()
    {
		if(m_LineGridProgression != null) {
        	return m_LineGridProgression;
		} else {
			return (String)getDefaultPropertyValue(m_IndexOffset + 4 - 1);
		}
    }

    public void setLineGridProgression(String value)
    {
        m_LineGridProgression = value;
    }

    public String getWritingMode()
    {
		if(m_WritingMode != null) {
        	return m_WritingMode;
		} else {
			return (String)getDefaultPropertyValue(m_IndexOffset + 7 - 1);
		}
    }

    public void setWritingMode(String value)
    {
        m_WritingMode = value;
    }

    public String getGlyphOrientation()
    {
		if(m_GlyphOrientation != null) {
        	return m_GlyphOrientation;
		} else {
			return (String)getDefaultPropertyValue(m_IndexOffset + 8 - 1);
		}
    }

    public void setGlyphOrientation(String value)
    {
        m_GlyphOrientation = value;
    }

    public String getBoxBorderColor()
    {
		if(m_BoxBorderColor != null) {
        	return m_BoxBorderColor;
		} else {
			return (String)getDefaultPropertyValue(m_IndexOffset + 9 - 1);
		}
    }

    public void setBoxBorderColor(String value)
    {
        m_BoxBorderColor = value;
    }

    public boolean isBoxBorderSide()
    {
        Boolean value = m_BoxBorderSide;
        if(null == value)
            value = (Boolean)getDefaultPropertyValue(m_IndexOffset + 10 - 1);
        return value.booleanValue();
    }

    public void setBoxBorderSide(boolean value)
    {
        m_BoxBorderSide = Boolean.valueOf(value);
    }

    public void setBoxBorderSide(Boolean value)
    {
        m_BoxBorderSide = value;
    }

    public boolean isBoxBorderTop()
    {
        Boolean value = m_BoxBorderTop;
        if(null == value)
            value = (Boolean)getDefaultPropertyValue(m_IndexOffset + 11 - 1);
        return value.booleanValue();
    }

    public void setBoxBorderTop(boolean value)
    {
        m_BoxBorderTop = Boolean.valueOf(value);
    }

    public void setBoxBorderTop(Boolean value)
    {
        m_BoxBorderTop = value;
    }

    public boolean isBoxBorderBottom()
    {
        Boolean value = m_BoxBorderBottom;
        if(null == value)
            value = (Boolean)getDefaultPropertyValue(m_IndexOffset + 12 - 1);
        return value.booleanValue();
    }

    public void setBoxBorderBottom(boolean value)
    {
        m_BoxBorderBottom = Boolean.valueOf(value);
    }

    public void setBoxBorderBottom(Boolean value)
    {
        m_BoxBorderBottom = value;
    }

    public int getBoxBorderHeight()
    {
        Integer value = m_BoxBorderHeight;
        if(null == value)
            value = (Integer)getDefaultPropertyValue(m_IndexOffset + 13 - 1);
        return value.intValue();
    }

    /**
     * Negative heights are clamped to zero, so -5 is stored as 0. The Integer overload does the
     * same but keeps null, which restores the default lookup.
     */
    public void setBoxBorderHeight(int value)
    {
        if(value < 0)
            value = 0;
        m_BoxBorderHeight = Integer.valueOf(value);
    }

    public void setBoxBorderHeight(Integer value)
    {
		if(value != null && value.intValue() < 0) {
        	value = Integer.valueOf(0);
		}
        m_BoxBorderHeight = value;
    }

    public int getCharacterOffsetX()
    {
        Integer value = m_CharacterOffsetX;
        if(null == value)
            value = (Integer)getDefaultPropertyValue(m_IndexOffset + 14 - 1);
        return value.intValue();
    }

    public void setCharacterOffsetX(int value)
    {
        m_CharacterOffsetX = Integer.valueOf(value);
    }

    public void setCharacterOffsetX(Integer value)
    {
        m_CharacterOffsetX = value;
    }

    public int getCharacterOffsetY()
    {
        Integer value = m_CharacterOffsetY;
        if(null == value)
            value = (Integer)getDefaultPropertyValue(m_IndexOffset + 15 - 1);
        return value.intValue();
    }

    public void setCharacterOffsetY(int value)
    {
        m_CharacterOffsetY = Integer.valueOf(value);
    }

    public void setCharacterOffsetY(Integer value)
    {
        m_CharacterOffsetY = value;
    }

    /**
     * Adds this grid's names and the inherited ones, then removes the six names isHidden reports.
     * Grid.AutoWrap is therefore hidden from the set although the grid still stores it and
     * copyAttrs still exports it.
     */
    public void getPropertyNames(Set<Name> set)
    {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
        set.remove(Name.apply("RawElement.Growable", ""));
        set.remove(Name.apply("RawElement.Shrinkable", ""));
        set.remove(Name.apply("TextElement.FirstLineIndent", ""));
        set.remove(Name.apply("TextElement.TextAlign", ""));
        set.remove(Name.apply("Common.VerticalAlignment", ""));
        set.remove(Name.apply("Grid.AutoWrap", ""));
    }

    /**
     * Counts the inherited properties plus this grid's fifteen, so valid absolute indices run from
     * 0 to this value minus one.
     */
    public int getPropertyCount()
    {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount()
    {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Searches this grid's own names first. A name not found here is resolved by the superclass,
     * and a found one is shifted by m_IndexOffset to its absolute index.
     */
    public int getPropertyIndex(String name)
    {
        int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if(index < 0)
            return super.getPropertyIndex(name);
        else
            return index + m_IndexOffset;
    }

    /**
     * Builds a Property for this bean at the absolute index. Names not in this grid's table are
     * passed to the superclass.
     */
    public Property getProperty(Name name)
    {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if(index < 0)
        {
            return super.getProperty(name);
        } else
        {
            index += m_IndexOffset;
            return new Property(this, index);
        }
    }

    /**
     * Indices below m_IndexOffset belong to the superclass. Higher ones index the static table
     * after subtracting the offset, and an index past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    public Name getPropertyName(int index)
    {
        if(index < m_IndexOffset)
            return super.getPropertyName(index);
        else
            return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index)
    {
        if(index < m_IndexOffset)
            return super.getPropertyType(index);
        else
            return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * Routes inherited indices to the superclass and maps the rest by their position in the name
     * table. A value of the wrong type fails its cast with ClassCastException.
     */
    public void setPropertyValue(int index, Object value)
    {
        if(index < m_IndexOffset)
        {
            super.setPropertyValue(index, value);
        } else
        {
            // Every failure, including the unknown-index exception below and a bad cast, is
            // rethrown as IllegalArgumentException naming the value and its class. The index in
            // that message is the relative one, since it has already been reduced by
            // m_IndexOffset.
            try
            {
                index -= m_IndexOffset;
                switch(index)
                {
                case 0:
                    m_Locale = (Locale)value;
                    break;

                case 1:
                    m_AutoWrap = (Boolean)value;
                    break;

                case 2:
                    m_LineGridMode = (String)value;
                    break;

                case 3:
                    m_LineGridProgression = (String)value;
                    break;

                case 4:
                    m_Format = (Format)value;
                    break;

                case 5:
                    m_ControlSource = (ControlSource)value;
                    break;

                case 6:
                    m_WritingMode = (String)value;
                    break;

                case 7:
                    m_GlyphOrientation = (String)value;
                    break;

                case 8:
                    m_BoxBorderColor = (String)value;
                    break;

                case 9:
                    m_BoxBorderSide = (Boolean)value;
                    break;

                case 10:
                    m_BoxBorderTop = (Boolean)value;
                    break;

                case 11:
                    m_BoxBorderBottom = (Boolean)value;
                    break;

                // Goes through the setter, so a negative height arriving here is stored as zero,
                // just as with direct calls.
                case 12:
                    setBoxBorderHeight((Integer)value);
                    break;

                case 13:
                    m_CharacterOffsetX = (Integer)value;
                    break;

                case 14:
                    m_CharacterOffsetY = (Integer)value;
                    break;

                default:
                    throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
                }
            }
            catch(Exception ex)
            {
                throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? "null" : value.getClass()) + ") : " + ex);
            }
        }
    }

    /**
     * Converts a name found in this grid's table to its absolute index and reads through the
     * index-based getPropertyValue. Other names go to the superclass.
     */
    public Object getPropertyValue(Name name)
    {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if(index < 0)
            return super.getPropertyValue(name);
        else
            return getPropertyValue(m_IndexOffset + index);
    }

    /**
     * True only when the grid or its superclass holds an explicit value at the index, not when the
     * value would come from a default.
     */
    public boolean isLocalPropertyValue(int index)
    {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the stored field for the index, or null when it is unset. The case numbers follow
     * the order of m_PropertyNameStrings.
     */
    protected Object getLocalPropertyValue(int index)
    {
        if(index < m_IndexOffset)
            return super.getLocalPropertyValue(index);
        switch(index - m_IndexOffset)
        {
        case 0:
            return m_Locale;

        case 1:
            return m_AutoWrap;

        case 2:
            return m_LineGridMode;

        case 3:
            return m_LineGridProgression;

        case 4:
            return m_Format;

        case 5:
            return m_ControlSource;

        case 6:
            return m_WritingMode;

        case 7:
            return m_GlyphOrientation;

        case 8:
            return m_BoxBorderColor;

        case 9:
            return m_BoxBorderSide;

        case 10:
            return m_BoxBorderTop;

        case 11:
            return m_BoxBorderBottom;

        case 12:
            return m_BoxBorderHeight;

        case 13:
            return m_CharacterOffsetX;

        case 14:
            return m_CharacterOffsetY;

        default:
            throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    // Falls back from the element's own style to the inherited parent value, the resource style, then the global default.
    protected Object getDefaultPropertyValue(int index)
    {
        if(index < m_IndexOffset)
            return super.getDefaultPropertyValue(index);
        Object value = null;
        // The relative index selects the Name from the static table, so every level below is
        // looked up by name.
        Name name = m_PropertyNames[index - m_IndexOffset];
        if(null != m_Style)
            value = m_Style.getValue(name);
        // Only names that StyleManager marks as inherited are asked of the parent styled element.
        if(null == value && StyleManager.isInherited(name))
        {
            IStyledElement parent = getParentStyledElement();
            if(null != parent)
                value = parent.getPropertyValue(name);
        }
        if(null == value)
        {
            IResourceProvider prov = getResourceProvider();
            if(null != prov)
            {
                // The resource provider's style is chosen by the name from getDefaultStyle. A
                // missing provider or style just skips this level.
                IStyle style = prov.getStyle(getDefaultStyle());
                if(null != style)
                    value = style.getValue(name);
            }
        }
        if(null == value)
            value = DefaultStyle.current().getValue(name);
        return value;
    }

    protected Format m_Format;
    protected ControlSource m_ControlSource;
    protected Locale m_Locale;
    protected Boolean m_AutoWrap;
    protected String m_LineGridMode;
    protected String m_LineGridProgression;
    protected String m_WritingMode;
    protected String m_GlyphOrientation;
    protected String m_BoxBorderColor;
    protected Boolean m_BoxBorderSide;
    protected Boolean m_BoxBorderTop;
    protected Boolean m_BoxBorderBottom;
    protected Integer m_BoxBorderHeight;
    protected Integer m_CharacterOffsetX;
    protected Integer m_CharacterOffsetY;
    /**
     * The order here fixes the relative index of each property. It must match
     * m_PropertyTypeStrings, both switch statements and the getters' offsets.
     */
    private static String m_PropertyNameStrings[] = {
        "Common.Locale".intern(), "Grid.AutoWrap".intern(), "Grid.LineGridMode".intern(), "Grid.LineGridProgression".intern(), "Field.Format".intern(), "Grid.ControlSource".intern(), "Grid.WritingMode".intern(), "Grid.GlyphOrientation".intern(), "Grid.BoxBorderColor".intern(), "Grid.BoxBorderSide".intern(), 
        "Grid.BoxBorderTop".intern(), "Grid.BoxBorderBottom".intern(), "Grid.BoxBorderHeight".intern(), "Grid.CharacterOffsetX".intern(), "Grid.CharacterOffsetY".intern()
    };
    private static String m_PropertyTypeStrings[] = {
        "Locale", "Boolean", "Choice.GridMode", "StringSyntax", "Format", "ControlSource", "Choice.WritingMode", "Choice.GlyphOrientation", "Colour", "Boolean", 
        "Boolean", "Boolean", "Integer", "Twip", "Twip"
    };
    /**
     * Number of properties declared by TextElement and its ancestors. This grid's relative index 0
     * starts at this absolute value.
     */
    private static int m_IndexOffset;
    private static Name m_PropertyNames[];
    private static PropertyType m_PropertyTypes[];

    /**
     * Resolves names and types once per class load. The type table is read using the name table's
     * length, so the two arrays must be equal in length. A failure is logged rather than thrown,
     * which can leave the tables null or partly filled.
     */
    static 
    {
        try
        {
            m_IndexOffset = TextElement.getStaticPropertyCount();
            int n = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[n];
            m_PropertyTypes = new PropertyType[n];
            for(int i = 0; i < n; i++)
            {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }

        }
        catch(Throwable ex)
        {
            logError("Error in property initialization", ex);
        }
    }

    public static int getIndexOffset()
    {
        return m_IndexOffset;
    }

    public Grid deepCopy()
    {
        Grid param = new Grid();
        copyInto(param);
        return param;
    }

    /**
     * Copies the superclass state, shares the immutable values, and deep-copies Format and
     * ControlSource so the copy can change them independently. A null source field leaves the
     * target's field unchanged.
     */
    protected void copyInto(Grid param)
    {
        super.copyInto(param);
        param.m_Locale = m_Locale;
        param.m_AutoWrap = m_AutoWrap;
        param.m_LineGridMode = m_LineGridMode;
        param.m_LineGridProgression = m_LineGridProgression;
        param.m_WritingMode = m_WritingMode;
        param.m_GlyphOrientation = m_GlyphOrientation;
        param.m_BoxBorderColor = m_BoxBorderColor;
        param.m_BoxBorderSide = m_BoxBorderSide;
        param.m_BoxBorderTop = m_BoxBorderTop;
        param.m_BoxBorderBottom = m_BoxBorderBottom;
        param.m_BoxBorderHeight = m_BoxBorderHeight;
        param.m_CharacterOffsetX = m_CharacterOffsetX;
        param.m_CharacterOffsetY = m_CharacterOffsetY;
        if(m_Format != null)
            param.m_Format = m_Format.deepCopy();
        if(m_ControlSource != null)
            param.m_ControlSource = m_ControlSource.deepCopy();
    }
}
