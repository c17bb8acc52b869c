/*
 * Holds the settings of a table-of-contents report element on top of Chunk: a table-of-contents
 * flag, a locale, a format and a control source. Each is stored in a field and reached both
 * through typed getters and through an index-based property interface. Indices below m_IndexOffset
 * belong to Chunk and are passed to it, and the four above it map to the fields, so the local slot
 * is index minus m_IndexOffset, which equals the constant minus 1. A null field means the value is
 * not set here, so getters fall back to getDefaultPropertyValue, which resolves it through the
 * style chain.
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

/**
 *	Table of Contents Element Holder.
**/
public abstract class TOCElementHolder
	extends Chunk
	implements IBean, PropertyImplementor, IControlSourceHolder, IFormatHolder
{
	public static boolean isHidden(String property)
	{
		return false;
	}
	
	//------------------------------------------------------------------------------
	//--------------------------------Non-Properties--------------------------------
	//------------------------------------------------------------------------------
	
	public TOCElementHolder()
	{
		// The control source starts as a Literal instance, so getControlSource returns this local
		// object rather than a style default until it is replaced or disposed.
		super();
		
		m_ControlSource = new ControlSource();
		m_ControlSource.setType("Literal");
	}
	
	public String getTagName()
	{
		return "toc";
	}
	
	/**
	 * Starts as FALSE rather than null, so a fresh holder reports the flag as locally set and
	 * copyAttrs writes "No" for it.
	 */
	protected Boolean m_TableOfContents = Boolean.FALSE;
	
	protected Locale m_Locale;
	
	protected Format m_Format;
	
	protected ControlSource m_ControlSource;
	
	public void loaded()
	{
		// Parent state loads first, then the owned Format and ControlSource get their own
		// callbacks when they are present.
		super.loaded();
		
		if (m_Format != null)
			m_Format.loaded();
		if (m_ControlSource != null)
			m_ControlSource.loaded();
	}
	
	/**
	 * Releases the owned Format and ControlSource and nulls the fields, so afterwards their
	 * getters fall back to style defaults.
	 */
	public void dispose()
	{
		if (m_Format != null)
		{
			if (m_Format != null)
				m_Format.dispose();
			m_Format = null;
		}
		if (m_ControlSource != null)
		{
			if (m_ControlSource != null)
				m_ControlSource.dispose();
			m_ControlSource = null;
		}
	}
	
	public void copyAttrs(Element element)
	{
		// Only values set on this holder become attributes, and the flag is written as "Yes" or
		// "No", the strings TOCElementHolderSAX reads back.
		if (m_TableOfContents != null)
			element.setAttribute("table-of-contents",
								 m_TableOfContents.booleanValue() ? "Yes" : "No");
		if (m_Locale != null)
			element.setAttribute("locale", m_Locale.toString());
		
		super.copyAttrs(element);
	}
	
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		return (TOCElementHolder)super.shallowCopy();
	}
	
	public void cacheProperties()
	{
		// Every index, Chunk's included, whose local slot is null gets the value the style chain
		// resolves now, so later reads no longer consult styles.
		int count = getPropertyCount();
		for (int i = 0; i < count; i++)
			if (getLocalPropertyValue(i) == null)
				setPropertyValue(i, getDefaultPropertyValue(i));
	}
	
	public Format getFormat()
	{
		if (m_Format != null)
			return m_Format;
		// Fallback index is local slot 2 (constant 3 minus 1), placed after Chunk's properties.
		return (Format)getDefaultPropertyValue(m_IndexOffset +
											   TOCElementHolder_Format - 1);
	}
	
	public void setFormat(Format format)
	{
		m_Format = format;
	}
	
	public ControlSource getControlSource()
	{
		if (m_ControlSource != null)
			return m_ControlSource;
		return (ControlSource)getDefaultPropertyValue(m_IndexOffset +
													  TOCElementHolder_ControlSource - 1);
	}
	
	public void setControlSource(ControlSource controlSource)
	{
		m_ControlSource = controlSource;
	}
	
	public boolean isTableOfContents()
	{
		Boolean value = m_TableOfContents;
		if (value == null)
		{
			// Reached only after the field was set to null through the Boolean setter or
			// setPropertyValue, and the resolved default must be non-null because booleanValue is
			// called on it.
			value = (Boolean)getDefaultPropertyValue(m_IndexOffset +
													 TOCElementHolder_TableOfContents - 1);
		}
		return value.booleanValue();
	}
	
	public void setTableOfContents(boolean tableOfContents)
	{
		m_TableOfContents = tableOfContents;
	}
	
	public void setTableOfContents(Boolean tableOfContents)
	{
		m_TableOfContents = tableOfContents;
	}
	
	public Locale getLocale()
	{
		if (m_Locale != null)
			return m_Locale;
		return (Locale)getDefaultPropertyValue(m_IndexOffset +
											   TOCElementHolder_Locale - 1);
	}
	
	public void setLocale(Locale locale)
	{
		m_Locale = locale;
	}
	
	//------------------------------------------------------------------------------
	//------------------------------------Properties--------------------------------
	//------------------------------------------------------------------------------
	public void getPropertyNames(Set<Name> names)
	{
		names.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(names);
	}

	public int getPropertyCount()
	{
		// Chunk's count plus the four local names, so with an offset of 10 the local indices are
		// 10 to 13.
		return m_IndexOffset + m_PropertyNameStrings.length;
	}
	
	public static int getStaticPropertyCount()
	{
		return m_IndexOffset + m_PropertyNameStrings.length;
	}
	
	public int getPropertyIndex(String name)
	{
		// Names missing from the local table go to Chunk, and a local hit at position i becomes
		// m_IndexOffset + i.
		int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyIndex(name);
		return m_IndexOffset + index;
	}
	
	public Property getProperty(Name name)
	{
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getProperty(name);
		return new Property(this, m_IndexOffset + index);
	}
	
	public Name getPropertyName(int index)
	{
		if (index < m_IndexOffset)
			return super.getPropertyName(index);
		return m_PropertyNames[index - m_IndexOffset];
	}
	
	public PropertyType getPropertyType(int index)
	{
		if (index < m_IndexOffset)
			return super.getPropertyType(index);
		return m_PropertyTypes[index - m_IndexOffset];
	}
	
	public void setPropertyValue(int index, Object newValue)
	{
		if (index < m_IndexOffset)
		{
			super.setPropertyValue(index, newValue);
		}
		else
		{
			try
			{
				index -= m_IndexOffset;
				// Index is now relative, 0 to 3, so with an offset of 10 an incoming 12 selects
				// the Format case. Any failure, including a wrong value type or the default case,
				// is rethrown by the catch below with that relative index in the message.
				switch (index)
				{
					case TOCElementHolder_TableOfContents - 1:
						m_TableOfContents = (Boolean)newValue;
						break;
					case TOCElementHolder_Locale - 1:
						m_Locale = (Locale)newValue;
						break;
					case TOCElementHolder_Format - 1:
						m_Format = (Format)newValue;
						break;
					case TOCElementHolder_ControlSource - 1:
						m_ControlSource = (ControlSource)newValue;
						break;
					default:
						throw new IllegalArgumentException("No such property index: " +
														   index + " in " + getClass());
				}
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Error setting " + index +
												   " with " + newValue + "(" +
												   (newValue == null ? null : newValue.getClass()) + ") : " + e);
			}
		}
	}
	
	public Object getPropertyValue(Name name)
	{
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0)
			return super.getPropertyValue(name);
		return getPropertyValue(m_IndexOffset + index);
	}
	
	public boolean isLocalPropertyValue(int index)
	{
		// A property counts as local when its field is non-null, and Chunk's indices are judged by
		// Chunk.
		return getLocalPropertyValue(index) != null;
	}
	
	protected Object getLocalPropertyValue(int index)
	{
		if (index < m_IndexOffset)
			return super.getLocalPropertyValue(index);
		
		switch (index - m_IndexOffset)
		{
			case TOCElementHolder_TableOfContents - 1:
				return m_TableOfContents;
			case TOCElementHolder_Locale - 1:
				return m_Locale;
			case TOCElementHolder_Format - 1:
				return m_Format;
			case TOCElementHolder_ControlSource - 1:
				return m_ControlSource;
			default:
				throw new IllegalArgumentException("No such property index " + index +
												   " in " + getClass());
		}
	}
	
	protected Object getDefaultPropertyValue(int index)
	{
		if (index < m_IndexOffset)
			return super.getDefaultPropertyValue(index);
		
		// Resolves in order: this element's own style, then the parent styled element when
		// StyleManager marks the name inherited, then the resource provider's style for
		// getDefaultStyle(), and finally DefaultStyle.current(). The first non-null value wins,
		// and null is returned if all of them miss.
		Object value = null;		
		Name name = m_PropertyNames[index - m_IndexOffset];
		
		if (m_Style != null)
			value = m_Style.getValue(name);
		if (value == null && StyleManager.isInherited(name))
		{
			IStyledElement element = getParentStyledElement();
			if (element != null)
				value = element.getPropertyValue(name);
		}
		if (value == null)
		{
			IResourceProvider provider = getResourceProvider();
			if (provider != null)
			{
				IStyle style = provider.getStyle(getDefaultStyle());
				if (style != null)
					value = style.getValue(name);
			}
		}
		if (value == null)
			value = DefaultStyle.current().getValue(name);
		
		return value;
	}
	
	//------------------------------------------------------------------------------
	//-----------------------------Property Definitions-----------------------------
	//------------------------------------------------------------------------------
	private static final int TOCElementHolder_TableOfContents = 1;
	/**
	 * These 1-based positions are turned into table slots by subtracting 1, and
	 * TOCElementHolderSAXOut uses the same numbering.
	 */
	private static final int TOCElementHolder_Locale = 2;
	private static final int TOCElementHolder_Format = 3;
	private static final int TOCElementHolder_ControlSource = 4;
	
	/**
	 * Order must match the constants and m_PropertyTypeStrings entry by entry, and the locale and
	 * format entries use the shared names Common.Locale and Field.Format.
	 */
	private static String[] m_PropertyNameStrings =
	{
		"TOCElementHolder.TableOfContents".intern(),
		"Common.Locale".intern(),
		"Field.Format".intern(),
		"TOCElementHolder.ControlSource".intern(),
	};
	
	private static String[] m_PropertyTypeStrings =
	{
		"Boolean",
		"Locale",
		"Format",
		"ControlSource",
	};
	
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;
	
	static
	{
		try
		{
			// The offset comes from Chunk's static count, so this class's indices sit directly
			// after Chunk's, and any failure in this block is only logged.
			m_IndexOffset = Chunk.getStaticPropertyCount();
			int count = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[count];
			m_PropertyTypes = new PropertyType[count];
			for (int i = 0; i < count; i++)
			{
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		}
		catch (Throwable t)
		{
			logError("Error in property initialization", t);
		}
	}
	
	public static int getIndexOffset()
	{
		return m_IndexOffset;
	}
	
	public abstract TOCElementHolder deepCopy();
	
	protected void copyInto(TOCElementHolder holder)
	{
		// The flag and the locale are copied by reference, while Format and ControlSource are
		// deep-copied so that edits to the copy stay out of this holder. A null field here leaves
		// the target's field as it was.
		super.copyInto(holder);
		
		holder.m_TableOfContents = m_TableOfContents;
		holder.m_Locale = m_Locale;
		if (m_Format != null)
			holder.m_Format = m_Format.deepCopy();
		if (m_ControlSource != null)
			holder.m_ControlSource = m_ControlSource.deepCopy();
	}
}
