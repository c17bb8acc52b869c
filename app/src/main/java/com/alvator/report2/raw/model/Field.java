/*
 * Field is a report element for a data field or label. It adds seven properties (locale, hide
 * duplicates, auto-wrap, orientation, line height, format, control source) after the indexed
 * properties of TextElement. Each getter returns the local field when it is non-null and otherwise
 * resolves a default through getDefaultPropertyValue. The generic index-based methods map indices
 * at or above m_IndexOffset to these fields and pass lower indices to the superclass. The static
 * initializer must read the TextElement count before any of this works, and loaded, dispose,
 * copyAttrs and deepCopy carry the nested Format and ControlSource beans through load, release,
 * output and copying.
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
import com.alvator.report2.raw.property.LineHeight;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * Data field or label
 */
@SuppressWarnings("unused")
public class Field
    extends TextElement
    implements IBean, PropertyImplementor, IControlSourceHolder, IFormatHolder {

    @Override
    public String getTagName() {
        return "field";
    }

    /**
     * The superclass is notified first, then only the locally held Format and ControlSource; beans
     * that come from style defaults are not notified here.
     */
    @Override
    public void loaded() {
        super.loaded();
        if (m_Format != null)
            m_Format.loaded();
        if (m_ControlSource != null)
            m_ControlSource.loaded();
    }

    /**
     * Only local beans are released and nulled, so afterwards getFormat and getControlSource fall
     * back to the style defaults.
     */
    @Override
    public void dispose() {
        if (m_Format != null) {
            if (m_Format != null)
                m_Format.dispose();
            m_Format = null;
        }
        if (m_ControlSource != null) {
            if (m_ControlSource != null)
                m_ControlSource.dispose();
            m_ControlSource = null;
        }
    }

    /**
     * Booleans are written as "Yes" or "No", and orientation as its decimal text, so m_Orientation
     * 90 becomes "90"; Format and ControlSource are not written as attributes here, and the
     * superclass attributes are added last.
     */
    @Override
    public void copyAttrs(Element out) {
        if (m_Locale != null) {
            out.setAttribute("locale", m_Locale.toString());
        }
        // Only attributes that are set locally are written, so values from styles or the parent
        // stay unwritten and are resolved again on load.
        if (m_HideDuplicates != null) {
            out.setAttribute("hide-duplicates", (m_HideDuplicates.booleanValue() ? "Yes" : "No"));
        }
        if (m_AutoWrap != null) {
            out.setAttribute("auto-wrap", (m_AutoWrap.booleanValue() ? "Yes" : "No"));
        }
        if (m_Orientation != null) {
            out.setAttribute("orientation", m_Orientation.toString());
        }
        if (m_LineHeight != null) {
            out.setAttribute("line-height", m_LineHeight);
        }
        super.copyAttrs(out);
    }

    @Override
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // Cast only checks the type; the copy shares Format and ControlSource, unlike deepCopy.
        return (Field)super.shallowCopy();
    }

    /**
     * If neither a local nor a default control source exists, getControlSource returns null and
     * this throws NullPointerException.
     */
    public String getText() {
        return getControlSource().getText();
    }

    public String getType() {
        return getControlSource().getType();
    }

    /**
     * After this call the control source is local, so getDefaultStyle sees its type; if
     * getControlSource returns null, the NullPointerException is caught and only logged, leaving
     * m_ControlSource unchanged.
     */
    public void setText(String v) {
        try {
            // The current control source, which may be the shared default, is copied before being
            // changed, so the default object itself is never modified.
            m_ControlSource = (ControlSource)getControlSource().shallowCopy();
            m_ControlSource.setText(v);
        } catch (Exception e) {
            logError("setText error: " + e);
        }
    }

    /**
     * Same copy-then-change pattern as setText; setting the type to "Literal" makes
     * getDefaultStyle choose "field.literal".
     */
    public void setType(String v) {
        try {
            m_ControlSource = (ControlSource)getControlSource().shallowCopy();
            m_ControlSource.setType(v);
        } catch (Exception e) {
            logError("setType error: " + e);
        }
    }

    /**
     * Reads m_ControlSource directly: going through getControlSource could reenter
     * getDefaultPropertyValue, which itself calls this method. A Literal control source that comes
     * only from a style therefore does not switch the style.
     */
    @Override
    protected String getDefaultStyle() {
        if (m_ControlSource != null && "Literal".equals(m_ControlSource.getType())) {
            return "field.literal";
        } else {
            return super.getDefaultStyle();
        }
    }

    /**
     * Copies every resolved default into a local value, so later style changes no longer reach
     * this field.
     */
    public void cacheProperties() {
        // The loop also covers the inherited indices, because getPropertyCount includes them;
        // where no default exists either, null is written back and the slot stays non-local.
        int count = getPropertyCount();
        for (int i = 0; i < count; ++i) {
            Object val = getLocalPropertyValue(i);
            if (val == null)
                setPropertyValue(i, getDefaultPropertyValue(i));
        }
    }

	public Format getFormat() {
        if (m_Format != null)
            return m_Format;
        // Each getter reads slot m_IndexOffset + n - 1, where n is the 1-based position in
        // m_PropertyNameStrings; Format is n = 6, local index 5.
        return (Format)getDefaultPropertyValue(m_IndexOffset + 6 -1);
	}
	
	public void setFormat(Format value) {
        m_Format = value;
	}
	
    public ControlSource getControlSource() {
        if (m_ControlSource != null)
            return m_ControlSource;
        // ControlSource is position 7, local index 6; the result is null when no style level
        // defines it.
        return (ControlSource)getDefaultPropertyValue(m_IndexOffset + 7 -1);
    }
	
    public void setControlSource(ControlSource value) {
        m_ControlSource = value;
    }

    public Locale getLocale() {
        if (m_Locale != null)
            return m_Locale;
        return (Locale) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
    }
    
    public void setLocale(Locale value) {
        m_Locale = value;
    }
    
    public boolean isHideDuplicates() {
    	Boolean temp = m_HideDuplicates;
    	if (temp == null)
    		temp = (Boolean) getDefaultPropertyValue(m_IndexOffset + 2 -1);
        // Unboxing throws NullPointerException if neither a local value nor any style gives a
        // default.
        return temp;
    }
    
    /**
     * The primitive overload is autoboxed, so it can only set a value; the Boolean overload
     * accepts null, which restores the style default.
     */
    public void setHideDuplicates(boolean value) {
    	m_HideDuplicates = value;
    }
    
    public void setHideDuplicates(Boolean value) {
    	m_HideDuplicates = value;
    }
    
    /**
     * Because m_AutoWrap starts as true, the default lookup runs only after the field has been set
     * to null through the Boolean overload or setPropertyValue.
     */
    public boolean isAutoWrap() {
    	Boolean temp = m_AutoWrap;
    	if (temp == null)
    		temp = (Boolean) getDefaultPropertyValue(m_IndexOffset + 3 -1);
        return temp;
    }
    
    public void setAutoWrap(boolean value) {
    	m_AutoWrap = value;
    }
    
    public void setAutoWrap(Boolean value) {
    	m_AutoWrap = value;
    }
    
    /**
     * Same lookup as isHideDuplicates, with unboxing to int.
     */
    public int getOrientation() {
    	Integer temp = m_Orientation;
    	if (temp == null)
    		temp = (Integer) getDefaultPropertyValue(m_IndexOffset + 4 -1);
        return temp;
    }
    
    public void setOrientation(int value) {
    	m_Orientation = value;
    }
    
    public void setOrientation(Integer value) {
    	m_Orientation = value;
    }
    
    public String getLineHeight() {
        if (m_LineHeight != null)
            return m_LineHeight;
        return (String) getDefaultPropertyValue(m_IndexOffset + 5 -1);
    }
    
    public void setLineHeight(String value) {
    	m_LineHeight = value;
        // Clears the cached parsed value so getLineHeightValue parses the new string again.
        m_LineHeightValue = null;
    }

    /**
     * The parsed value reflects the effective string at the first call; later style changes are
     * not seen until setLineHeight or setPropertyValue at local index 4 clears the cache.
     */
    public LineHeight getLineHeightValue() {
    	if (m_LineHeightValue == null)
    		m_LineHeightValue = LineHeight.getInstance(getLineHeight());
        return m_LineHeightValue;
    }

    /**
     * Returns false for every name, so no property of this class is hidden.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    /**
     * Own names are added first, then the superclass names; the Set decides how repeated names are
     * kept.
     */
    public void getPropertyNames(Set<Name> s) {
        s.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(s);
    }

    /**
     * Own properties sit after the inherited ones: with an inherited count of 10, indices 10 to 16
     * belong to Field.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }
    
    /**
     * Gives the same count as the instance method but can be read before any instance exists, as
     * Field's own initializer does with TextElement.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * A name found locally maps to its position plus the offset: "Field.AutoWrap" is position 2,
     * so with an offset of 10 its index is 12; any other name is looked up by the superclass.
     */
    public int getPropertyIndex(String name) {
        int i = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (i < 0)
            return super.getPropertyIndex(name);
        else
            return i + m_IndexOffset;
    }

    /**
     * Each call builds a new Property bound to this element and the global index.
     */
    public Property getProperty(Name name) {
        int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (i < 0)
            return super.getProperty(name);
        else
            return new Property(this, i + m_IndexOffset);
    }

    /**
     * There is no upper bound check, so an index past the last own property throws
     * ArrayIndexOutOfBoundsException.
     */
    public Name getPropertyName(int i) {
        if (i < m_IndexOffset)
            return super.getPropertyName(i);
        else
            return m_PropertyNames[i - m_IndexOffset];
    }
    
    public PropertyType getPropertyType(int i) {
        if (i < m_IndexOffset)
            return super.getPropertyType(i);
        else
            return m_PropertyTypes[i - m_IndexOffset];
    }
    
    /**
     * The index is reduced to its local value before the switch, so both error messages report the
     * local index, not the global one; index 4 also clears the parsed line height cache.
     */
    public void setPropertyValue(int i, Object val) {
        if (i < m_IndexOffset)
            super.setPropertyValue(i, val);
        else {
            try {
                i -= m_IndexOffset;
                // Case order must match m_PropertyNameStrings and the getLocalPropertyValue
                // switch; a wrong-typed value becomes IllegalArgumentException through the
                // ClassCastException.
                switch (i) {
                case 0: 
                    m_Locale = (Locale) val;
                    return;
                case 1: 
                    m_HideDuplicates = (Boolean) val;
                    return;
                case 2: 
                    m_AutoWrap = (Boolean) val;
                    return;
                case 3: 
                    m_Orientation = (Integer) val;
                    return;
                case 4: 
                    m_LineHeight = (String) val;
        			m_LineHeightValue = null;
                    return;
                case 5: 
                    m_Format = (Format) val;
                    return;
                case 6: 
                    m_ControlSource = (ControlSource) val;
                    return;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Error setting " + i + " with " + val + "(" + (val == null ? null : val.getClass())  +") : " + e);
            }
            
            throw new IllegalArgumentException("No such property index: " + i + " in " + this.getClass());
        }
    }
    
    /**
     * Own names become global indices and go to the index-based getPropertyValue inherited from
     * the superclass.
     */
    public Object getPropertyValue(Name name) {
        int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (i < 0)
            return super.getPropertyValue(name);
        else
            return getPropertyValue(m_IndexOffset + i);
    }

    /**
     * A property counts as local exactly when its backing field is non-null.
     */
    public boolean isLocalPropertyValue(int i) {
        return getLocalPropertyValue(i) != null;
    }


    protected Object getLocalPropertyValue(int i) {
        if (i < m_IndexOffset)
            return super.getLocalPropertyValue(i);
        else {
            switch (i - m_IndexOffset) {
            case 0:  return m_Locale;
            case 1:  return m_HideDuplicates;
            case 2:  return m_AutoWrap;
            case 3:  return m_Orientation;
            case 4:  return m_LineHeight;
            case 5:  return m_Format;
            case 6:  return m_ControlSource;
            }
            throw new IllegalArgumentException("No such property index " + i + " in " + this.getClass());
        }
    }

    /**
     * Resolution order: the element's own style, then the parent when the property is inherited,
     * then the provider style named by getDefaultStyle, then the global DefaultStyle.
     */
    protected Object getDefaultPropertyValue(int i) {
        if (i < m_IndexOffset)
            return super.getDefaultPropertyValue(i);
        else {
            Name name = m_PropertyNames[i - m_IndexOffset];
            Object val = null;
            if (m_Style != null)
                val = m_Style.getValue(name);
            if (val == null && StyleManager.isInherited(name)) {
                IStyledElement parent = getParentStyledElement();
                if (parent != null)
                    val = parent.getPropertyValue(name);
            }
            if (val == null) {
                IResourceProvider provider = getResourceProvider();
                if (provider != null) {
                    IStyle style = provider.getStyle(getDefaultStyle());
                    if (style != null)
                        val = style.getValue(name);
                }
            }
            if (val == null)
                val = DefaultStyle.current().getValue(name);
            return val;
        }
    }



    /**
     * Position in this array is the property index minus m_IndexOffset; m_PropertyTypeStrings must
     * stay parallel to it.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "Common.Locale".intern(),
        "Field.HideDuplicates".intern(),
        "Field.AutoWrap".intern(),
        "Field.Orientation".intern(),
        "Field.LineHeight".intern(),
        "Field.Format".intern(),
        "Field.ControlSource".intern()
    };
    
    /**
     * Each entry names the Java type cast in the matching setPropertyValue case, so "Integer" at
     * position 3 pairs with m_Orientation.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Locale",
        "Boolean",
        "Boolean",
        "Integer",
        "String", 
        "Format", 
        "ControlSource"
    };
    
    /**
     * Number of TextElement properties; global index m_IndexOffset + k addresses position k of the
     * local arrays.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;
    
    static {
        try {
            // Needs the TextElement count before Field indices can be assigned; failures are only
            // logged, which leaves the arrays null.
            m_IndexOffset = TextElement.getStaticPropertyCount();
            int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for (int i = 0; i < len; ++i) {
                // BeanUtil turns the string keys into the shared Name and PropertyType objects
                // used by the lookups above.
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable e) {
            logError("Error in property initialization", e);
        }
    }
    
    public static int getIndexOffset() {
        return m_IndexOffset;
    }
    
    /**
     * The constructor sets m_AutoWrap to true, then copyInto overwrites it with the source value,
     * null included.
     */
    public Field deepCopy() {
        Field element = new Field();
        copyInto(element);
        return element;
    }
    
    /**
     * m_LineHeightValue is not copied, so the copy parses its line height again on first use.
     */
    protected void copyInto(Field element) {
        super.copyInto(element);
        element.m_Locale = m_Locale;
        element.m_HideDuplicates = m_HideDuplicates;
        element.m_AutoWrap = m_AutoWrap;
        element.m_Orientation = m_Orientation;
        element.m_LineHeight = m_LineHeight;
        // Nested beans are copied deeply; the other fields are immutable values and are shared.
        if (m_Format != null)
            element.m_Format = m_Format.deepCopy();
        if (m_ControlSource != null)
            element.m_ControlSource = m_ControlSource.deepCopy();
    }
    
    /**
     * A null value here means getFormat resolves the style default instead.
     */
    protected Format m_Format;
    protected ControlSource m_ControlSource;
    protected Locale m_Locale;
    protected Boolean m_HideDuplicates;
    /**
     * Starts as true, not null, so auto-wrap is local from construction and is always written on
     * output unless cleared.
     */
    protected Boolean m_AutoWrap = true;
	protected Integer m_Orientation;
    protected String m_LineHeight;
    /**
     * Parsed form of the effective line height, filled lazily and cleared by both ways of setting
     * the line height.
     */
    private LineHeight m_LineHeightValue;
}
