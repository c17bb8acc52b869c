/*
 * Extends CubeHeader's indexed property scheme with two properties of its own: the width-override
 * type and the width-override amount. Indices below m_IndexOffset, which is CubeHeader's static
 * property count, are forwarded to CubeHeader. The next two indices map to the fields
 * m_WidthOverrideType and m_WidthOverride. Getters return a field when it is set and otherwise
 * fall back to style defaults through getDefaultPropertyValue. The static initializer resolves the
 * property names and types once, when the class loads.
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

public class CubeRow
	extends CubeHeader
	implements IBean, PropertyImplementor
{
	public static boolean isHidden(String propertyName)
	{
		return false;
	}
	
	public CubeRow()
	{
		
	}
	
	// IBean methods
	public String getTagName()
	{
		return "cube-row";
	}
	
	public void loaded()
	{
		super.loaded();
	}
	
	public void dispose()
	{
		
	}
	
	/**
	 * Copy in definition for element instances
	 * Derived classes should override this method if they wish to add attributes
	 * to the attributes of the raw model element.
	 */
	public void copyAttrs(Element elem)
	{
	    // Only locally set values are written; defaults from styles are not copied into the
	    // element.
	    if( m_WidthOverrideType != null)
	        elem.setAttribute( "width-override-type", m_WidthOverrideType);

	    if( m_WidthOverride != null)
            elem.setAttribute( "width-override", m_WidthOverride.toString());
	    
        super.copyAttrs( elem);
	}
	
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		return (CubeRow) super.shallowCopy();
	}

	/**
	 * The loop covers every index, including CubeHeader's. It fills each null local value with its
	 * resolved default, so later style changes no longer affect those properties. A property whose
	 * default is also null stays null.
	 */
	public void cacheProperties()
	{
		int propertyCount = getPropertyCount();
		for (int i = 0; i < propertyCount; i++)
		{
			if (getLocalPropertyValue(i) == null)
			{
				setPropertyValue(i, getDefaultPropertyValue(i));
			}
		}
	}

	public String getWidthOverrideType()
	{
		if (m_WidthOverrideType != null)
		{
			return m_WidthOverrideType;
		}
		else
		{
			// m_IndexOffset + 1 - 1 is the first own slot, WidthOverrideType.
			return (String) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
		}
	}
	
	public void setWidthOverrideType(String value)
	{
		m_WidthOverrideType = value;
	}
	
	public int getWidthOverride()
	{
		if (m_WidthOverride != null)
		{
			return m_WidthOverride.intValue();
		}
		else
		{
			// If no level of the default chain supplies a value, the cast yields null and unboxing
			// throws NullPointerException.
			return ((Integer) getDefaultPropertyValue(m_IndexOffset + 2 - 1)).intValue();
		}
	}

	/**
	 * Negative widths are clamped, so -5 is stored as 0.
	 */
	public void setWidthOverride(int value)
	{
		if (value < 0)
		{
			value = 0;
		}
		m_WidthOverride = Integer.valueOf(value);
	}	
	
	/**
	 * Unlike the int overload, null is accepted and clears the override, so the getter falls back
	 * to defaults.
	 */
	public void setWidthOverride(Integer value)
	{
		if (value != null)
		{
			int i = value.intValue();
			if (i < 0)
			{
				value = Integer.valueOf(0);
			}
		}
		m_WidthOverride = value;
	}	
	
	public void getPropertyNames(Set<Name> nameSet)
	{
		nameSet.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(nameSet);
	}
	
	public int getPropertyCount()
	{
		// The total is CubeHeader's count plus the two names in m_PropertyNameStrings.
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount()
	{
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public int getPropertyIndex(String name)
	{
		// An own name at array position i maps to i + m_IndexOffset, so "CubeRow.WidthOverride"
		// gives offset + 1. Unknown names are resolved by CubeHeader.
		int i = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (i < 0)
		{
			return super.getPropertyIndex(name);
		}
		else
		{
			return i + m_IndexOffset;
		}
	}

	public Property getProperty(Name name)
	{
		int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (i < 0)
		{
			return super.getProperty(name);
		}
		else
		{
			i += m_IndexOffset;
			// Each call returns a new Property bound to this object and the absolute index.
			return new Property(this, i);
		}
	}

	public Name getPropertyName(int index)
	{
		if (index < m_IndexOffset)
		{
			return super.getPropertyName(index);
		}
		else
		{
			// An index of m_IndexOffset + 2 or higher fails here with
			// ArrayIndexOutOfBoundsException.
			return m_PropertyNames[index - m_IndexOffset];
		}
	}

	public PropertyType getPropertyType(int index)
	{
		if (index < m_IndexOffset)
		{
			return super.getPropertyType(index);
		}
		else
		{
			return m_PropertyTypes[index - m_IndexOffset];
		}
	}

	public void setPropertyValue(int index, Object value)
	{
		if (index < m_IndexOffset)
		{
			super.setPropertyValue(index, value);
		}
		else
		{
			// Both an unknown index and a wrong value type, such as a String for WidthOverride,
			// end as an IllegalArgumentException. Because index has already been reduced by the
			// offset, the message reports the relative index.
			try
			{
				index -= m_IndexOffset;
				switch (index)
				{
					case 0:
					    setWidthOverrideType((String) value);
						break;
					case 1:
						setWidthOverride((Integer) value);
						break;
					default:
						throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
				}
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
			}
		}

	}
	
	public Object getPropertyValue(Name name)
	{
		int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (i < 0)
		{
			return super.getPropertyValue(name);
		}
		else
		{
			i += m_IndexOffset;
			return getPropertyValue(i);
		}
	}

	public boolean isLocalPropertyValue(int index)
	{
		// This is true only when the raw field is set; a value coming from a style does not count.
		return getLocalPropertyValue(index) != null;
	}

	/**
	 * This returns the raw field without any default fallback. It is the value that
	 * cacheProperties tests and that copyAttrs-style serialisation needs.
	 */
	protected Object getLocalPropertyValue(int index)
	{
		if (index < m_IndexOffset)
		{
			return super.getLocalPropertyValue(index);
		}
		else
		{
			switch (index - m_IndexOffset)
			{
				case 0:
					return m_WidthOverrideType;
				case 1:
					return m_WidthOverride;
				default:
					throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
			}
		}
	}
	
	/**
	 * The lookup order is: this element's style, then the parent element for inherited properties,
	 * then the resource provider's style for getDefaultStyle(), and finally
	 * DefaultStyle.current().
	 */
	protected Object getDefaultPropertyValue(int index)
	{
		if (index < m_IndexOffset)
		{
			return super.getDefaultPropertyValue(index);
		}
		else
		{
			Object value = null;
			Name name = m_PropertyNames[index - m_IndexOffset];
			if (m_Style != null)
			{
				value = m_Style.getValue(name);
			}
			// The parent is asked only when the own style gave nothing and StyleManager marks the
			// property as inherited.
			if ((value == null) && (StyleManager.isInherited(name)))
			{
				// If this property is inherited, ask the parent element for a value
				IStyledElement parent = getParentStyledElement();
				if (parent != null)
				{
					value = parent.getPropertyValue(name);
				}
			}
			if (value == null)
			{
				IResourceProvider resourceProvider = getResourceProvider();
				if (resourceProvider != null)
				{
					IStyle style = resourceProvider.getStyle(getDefaultStyle());
					if (style != null)
					{
						value = style.getValue(name);
					}
				}
			}
			if (value == null)
			{
				// This is the last fallback; it can still return null.
				value = DefaultStyle.current().getValue(name);
			}
			return value;
		}
	}
	
	/**
	 * The array order defines the relative indices: 0 is WidthOverrideType and 1 is WidthOverride.
	 * The switches in setPropertyValue and getLocalPropertyValue depend on that order.
	 */
	private static String[] m_PropertyNameStrings =
		new String[]
		{
			"CubeRow.WidthOverrideType".intern(),
			"CubeRow.WidthOverride".intern(),
		};
	
	/**
	 * This array is parallel to m_PropertyNameStrings and must have at least as many entries,
	 * since the loop runs over the name array's length.
	 */
	private static String[] m_PropertyTypeStrings =
		new String[]
		{
			"Choice.WidthOverride",
			"Twip",
		};
	
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;
	
	static
	{
		try
		{
			// Starting at CubeHeader's count puts this class's indices directly after the
			// parent's.
			m_IndexOffset = CubeHeader.getStaticPropertyCount();
			int length = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[length];
			m_PropertyTypes = new PropertyType[length];
			for(int i=0;i<length;i++)
			{
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		}
		catch (Throwable t)
		{
			// A failure is logged rather than rethrown, so the class still loads, with whatever
			// arrays were assigned before the error.
			logError("Error in property initialization", t);
		}
	}

	public static int getIndexOffset()
	{
		return m_IndexOffset;
	}
	
	// RAW MEMBERS
	
	protected String m_WidthOverrideType;
	protected Integer m_WidthOverride;

    public CubeRow deepCopy()
	{ 
		CubeRow newCubeRow= new CubeRow();
		copyInto( newCubeRow);
		return newCubeRow;
	}

	protected void copyInto( CubeRow newCubeRow)
	{
		// The parent's state is copied first, then this class's two fields.
		super.copyInto( newCubeRow);
		// The copy shares the same String and Integer objects, both of which are immutable types.
		newCubeRow.m_WidthOverrideType = m_WidthOverrideType;
		newCubeRow.m_WidthOverride = m_WidthOverride;
	}
}
