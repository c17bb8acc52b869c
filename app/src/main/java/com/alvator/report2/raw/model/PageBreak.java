/*
 * A page-break model element with three properties (name, position and reset-page-count) layered
 * on RawModelElement's indexed property scheme. Its properties take the indexes starting at
 * m_IndexOffset, the parent's static property count. Index arithmetic therefore sends lower
 * indexes to the superclass and handles higher ones with the local fields. Getters return the
 * local field when set and otherwise resolve a default in getDefaultPropertyValue. Copies, jdom
 * attributes and the SAX classes work from the raw fields, where null means unset.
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

public class PageBreak extends RawModelElement implements IBean, PropertyImplementor {
	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return PageBreakSAXOut.TAG;
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	public void copyAttrs(Element e) {
		if (m_Name != null)
			e.setAttribute("name", m_Name);
		if (m_Position != null)
			e.setAttribute("position", m_Position.toString());
		if (m_ResetPageCount != null)
			e.setAttribute("reset-page-count", m_ResetPageCount.booleanValue() ? "Yes" : "No");
		super.copyAttrs(e);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		return (PageBreak) super.shallowCopy();
	}

	public int getWidth() {
		// Always Integer.MAX_VALUE whatever the fields hold, while the top is the resolved
		// position, default included.
		return Integer.MAX_VALUE;
	}

	public int getTop() {
		return getPosition();
	}

	public void cacheProperties() {
		// Covers every index from zero, inherited properties included, filling each unset one with
		// its current default so later reads no longer go through the style chain; values already
		// set are left alone.
		int count = getPropertyCount();
		for (int i = 0; i < count; i++)
			if (getLocalPropertyValue(i) == null)
				setPropertyValue(i, getDefaultPropertyValue(i));
	}

	public String getName() {
		if (m_Name != null)
			return m_Name;
		// With an offset of, say, 5, PROPERTY_NAME of 1 gives global index 5, the first local
		// slot; the minus one turns the one-based constant into a zero-based local position.
		return (String) getDefaultPropertyValue(m_IndexOffset + PROPERTY_NAME - 1);
	}

	public void setName(String name) {
		// Names are stored trimmed; null stays null and marks the name as unset.
		m_Name = name;
		if (m_Name != null)
			m_Name = m_Name.trim();
	}

	public int getPosition() {
		Integer v = m_Position;
		if (v == null)
			v = (Integer) getDefaultPropertyValue(m_IndexOffset + PROPERTY_POSITION - 1);
		return v.intValue();
	}

	public void setPosition(int position) {
		// The int overload boxes its argument; the Integer overload also accepts null, which makes
		// getPosition fall back to the default again.
		m_Position = position;
	}

	public void setPosition(Integer position) {
		m_Position = position;
	}

	public boolean isResetPageCount() {
		Boolean v = m_ResetPageCount;
		if (v == null)
			v = (Boolean) getDefaultPropertyValue(m_IndexOffset + PROPERTY_RESET_PAGE_COUNT - 1);
		return v.booleanValue();
	}

	public void setResetPageCount(boolean resetPageCount) {
		m_ResetPageCount = resetPageCount;
	}

	public void setResetPageCount(Boolean resetPageCount) {
		m_ResetPageCount = resetPageCount;
	}

	protected String m_Name;
	protected Integer m_Position;
	protected Boolean m_ResetPageCount;

	public void getPropertyNames(Set<Name> names) {
		names.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(names);
	}

	/**
	 * Counts inherited properties too: the offset plus the three local ones.
	 */
	public int getPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount() {
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public int getPropertyIndex(String name) {
		// A negative result means the name is not one of the three local ones and is handed to the
		// superclass; a hit is shifted by the offset to become a global index.
		int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyIndex(name);
		return index + m_IndexOffset;
	}

	public Property getProperty(Name name) {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getProperty(name);
		index += m_IndexOffset;
		return new Property(this, index);
	}

	public Name getPropertyName(int index) {
		// Indexes below the offset belong to ancestors; an index past the three local slots fails
		// on the array lookup with ArrayIndexOutOfBoundsException.
		if (index < m_IndexOffset)
			return super.getPropertyName(index);
		return m_PropertyNames[index - m_IndexOffset];
	}

	public PropertyType getPropertyType(int index) {
		if (index < m_IndexOffset)
			return super.getPropertyType(index);
		return m_PropertyTypes[index - m_IndexOffset];
	}

	public void setPropertyValue(int index, Object value) {
		if (index < m_IndexOffset)
			super.setPropertyValue(index, value);
		else
			try {
				// Subtracting the offset maps the global index to the local case labels 0, 1 and
				// 2; the name is trimmed here just as in setName.
				switch (index - m_IndexOffset) {
				case PROPERTY_NAME - 1:
					m_Name = (String) value;
					if (m_Name != null)
						m_Name = m_Name.trim();
					break;
				case PROPERTY_POSITION - 1:
					m_Position = (Integer) value;
					break;
				case PROPERTY_RESET_PAGE_COUNT - 1:
					m_ResetPageCount = (Boolean) value;
					break;
				default:
					throw new IllegalArgumentException(
							"No such property index: " + (index - m_IndexOffset) + " in " + getClass());
				}
			} catch (Exception x) {
				// Catches the default-case exception and cast failures alike; a null value is
				// reported without a class.
				throw new IllegalArgumentException("Error setting " + (index - m_IndexOffset) + " with " + value + "("
						+ (value == null ? null : value.getClass()) + ") : " + x);
			}
	}

	/**
	 * Resolves the name to a global index and defers to getPropertyValue(int), which this class
	 * does not define.
	 */
	public Object getPropertyValue(Name name) {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyValue(name);
		return getPropertyValue(m_IndexOffset + index);
	}

	public boolean isLocalPropertyValue(int index) {
		// True only when the field itself is set; a value reached through styles does not count.
		return getLocalPropertyValue(index) != null;
	}

	protected Object getLocalPropertyValue(int index) {
		if (index < m_IndexOffset)
			return super.getLocalPropertyValue(index);
		switch (index - m_IndexOffset) {
		case PROPERTY_NAME - 1:
			return m_Name;
		case PROPERTY_POSITION - 1:
			return m_Position;
		case PROPERTY_RESET_PAGE_COUNT - 1:
			return m_ResetPageCount;
		default:
			break;
		}
		throw new IllegalArgumentException("No such property index " + (index - m_IndexOffset) + " in " + getClass());
	}

	protected Object getDefaultPropertyValue(int index) {
		if (index < m_IndexOffset)
			return super.getDefaultPropertyValue(index);
		// Defaults are searched in order, and the first non-null value wins: this element's own
		// style, then the parent's value if StyleManager marks the name as inherited, then the
		// resource provider's style named by getDefaultStyle, then DefaultStyle.current().
		Object value = null;
		Name name = m_PropertyNames[index - m_IndexOffset];
		if (m_Style != null)
			value = m_Style.getValue(name);
		if ((value == null) && StyleManager.isInherited(name)) {
			IStyledElement parent = getParentStyledElement();
			if (parent != null)
				value = parent.getPropertyValue(name);
		}
		if (value == null) {
			IResourceProvider resourceProvider = getResourceProvider();
			if (resourceProvider != null) {
				IStyle style = resourceProvider.getStyle(getDefaultStyle());
				if (style != null)
					value = style.getValue(name);
			}
		}
		if (value == null)
			value = DefaultStyle.current().getValue(name);
		return value;
	}

	/**
	 * Parallel arrays: entry i of the name strings, type strings, Names and PropertyTypes all
	 * describe local index i, which equals the matching PROPERTY_ constant minus one.
	 */
	private static String[] m_PropertyNameStrings = { "RawElement.Name".intern(), "PageBreak.Position".intern(), "PageBreak.ResetPageCount".intern() };
	private static String[] m_PropertyTypeStrings = { "String", "Twip", "Boolean" };
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;
	public static final int PROPERTY_NAME = 1; /* String */
	public static final int PROPERTY_POSITION = 2; /* Integer */
	public static final int PROPERTY_RESET_PAGE_COUNT = 3; /* Boolean */

	static {
		try {
			// Runs once at class load. The offset must come from RawModelElement's static count so
			// these indexes begin right after the inherited ones. A failure here is only logged,
			// leaving the arrays null or partly filled.
			m_IndexOffset = RawModelElement.getStaticPropertyCount();
			final int count = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[count];
			m_PropertyTypes = new PropertyType[count];
			for (int i = 0; i < count; i++) {
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		} catch (Throwable t) {
			logError("Error in property initialization", t);
		}
	}

	public static int getIndexOffset() {
		return m_IndexOffset;
	}

	public PageBreak deepCopy() {
		// Builds a fresh instance and lets copyInto chain through the superclass. The three fields
		// hold strings or immutable wrappers, so sharing references is enough.
		PageBreak copy = new PageBreak();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(PageBreak copy) {
		super.copyInto(copy);
		copy.m_Name = m_Name;
		copy.m_Position = m_Position;
		copy.m_ResetPageCount = m_ResetPageCount;
	}
}
