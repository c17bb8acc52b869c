/*
 * Base class for report elements that expose a single editable property, the style name, through
 * an index-based property interface. Any other property name is resolved by a fallback chain: the
 * cached named style, then the parent styled element (only for names StyleManager marks as
 * inherited), then the style named by getDefaultStyle from the resource provider, and finally
 * DefaultStyle.current(). The named style is cached on load and whenever the style name is set.
 * Subclasses supply the resource provider, the parent and the deep copy, and all indices are
 * shifted by a static offset, which is zero here.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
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

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Set;

public abstract class StyledElement
	implements IBean, PropertyImplementor, IStyledElement
{
	private static ElxLoggerJ	m_Log;
	static
	{
		m_Log = ElxLoggerJ.getLogger(StyledElement.class);
	}
	protected static void logError(String msg)
	{ m_Log.error(msg); }
	protected static void logError(String msg, Throwable t)
	{ m_Log.error(msg, t); }
	protected static void logInfo(String msg)
	{ m_Log.info(msg); }

	//hidden
	public static boolean isHidden(String sPropertyName)
	{ return false; }

	public String getTagName()
	{ return "styled-element"; }

	/**
	 * Resolves the style again after loading, since a name set during parsing leaves m_Style unset
	 * if no provider was available then.
	 */
	public void loaded()
	{
		//mark us as loaded
		m_IsLoaded = true;

		cacheStyle();
	}

	public void dispose()
	{}

	protected boolean m_IsLoaded;

	public void copyAttrs(Element element)
	{
		if (m_StyleName != null)
		{ element.setAttribute("style", m_StyleName); }
	}

	/**
	 * Copies only the style name; m_Style stays null on the copy until cacheStyle runs there.
	 * Checked reflection errors are rethrown as InstantiationException.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		//create a new instance of the same class
		try
		{
			StyledElement left = (StyledElement)getClass().getDeclaredConstructor().newInstance();
			left.m_StyleName = m_StyleName;
			return left;
		}
		catch (NoSuchMethodException ex)
		{ throw new InstantiationException("shallowCopy: " + ex); }
		catch (InvocationTargetException ex)
		{ throw new InstantiationException("shallowCopy: " + ex); }
	}

	public StyledElement(){}

	/**
	 * A null name becomes "", so the provider is asked for the empty-named style; without a
	 * provider, m_Style keeps its previous value.
	 */
	protected void cacheStyle()
	{
		if (m_StyleName == null)
		{ m_StyleName = ""; }

		IResourceProvider provider = getResourceProvider();
		if (provider != null)
		{
			m_Style = provider.getStyle(m_StyleName);
		}
	}

	/**
	 * This is the tag name, "styled-element", unless a subclass overrides it.
	 */
	protected String getDefaultStyle()
	{ return getTagName(); }

	public abstract IResourceProvider getResourceProvider();

	public abstract IStyledElement getParentStyledElement();

	/**
	 * Here only index 0 can be missing, and storing its resolved default goes through
	 * setPropertyValue, which also re-caches the style.
	 */
	public void cacheProperties()
	{
		//store the default value for every property that has no local value
		int count = getPropertyCount();
		for (int i = 0; i < count; i++)
		{
			if (getLocalPropertyValue(i) == null)
			{
				Object value = getDefaultPropertyValue(i);
				setPropertyValue(i, value);
			}
		}
	}
	
	/**
	 * Falls back to the value the style chain gives for the style-name property itself.
	 */
	public String getStyleName()
	{
		if (m_StyleName != null)
		{ return m_StyleName; }
		else
		{ return (String)getDefaultPropertyValue(0 + m_IndexOffset) ; }
	}

	public void setStyleName(String styleName)
	{
		{
				m_StyleName = styleName;
				if (m_StyleName != null) { m_StyleName = m_StyleName.trim(); }
				cacheStyle();
		}
	}

	public void getPropertyNames(Set<Name> names)
	{
		names.addAll(Arrays.asList(m_PropertyNames));
	}

	/**
	 * With offset 0 and one name string, this is 1.
	 */
	public int getPropertyCount()
	{ return m_IndexOffset + m_PropertyNameStrings.length; }

	public static int getStaticPropertyCount()
	{return m_IndexOffset + m_PropertyNameStrings.length;}

	/**
	 * For example, "StyledElement.StyleName" is at position 0, so it yields 0 + 0 = 0; an unknown
	 * name throws instead of returning a negative number.
	 */
	public int getPropertyIndex(String name)
	{
		int i = BeanUtil.indexOf(name, m_PropertyNameStrings);
		if (i < 0)
		{ throw new IllegalArgumentException("Name: " + name + " not found in " + getClass().getName()); }
		return i + m_IndexOffset;
	}

	/**
	 * Unknown names throw, unlike Style.getProperty, which returns null.
	 */
	public Property getProperty(Name name)
	{
		int out = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (out < 0)
		{ throw new IllegalArgumentException("Name: " + name.getName() + " not found in " + getClass().getName()); }
		int index = out + m_IndexOffset;
		return new Property(this, index);
	}

	/**
	 * Valid indices run from m_IndexOffset up to but not including m_IndexOffset plus the number
	 * of names; anything else is outside the array.
	 */
	public Name getPropertyName(int index)
	{
		return m_PropertyNames[index - m_IndexOffset];
	}

	public PropertyType getPropertyType(int index)
	{
		return m_PropertyTypes[index - m_IndexOffset];
	}

	/**
	 * Only the relative index 0 is accepted; a value that is not a String fails the cast. Either
	 * failure is rethrown as IllegalArgumentException, and the message shows the index after the
	 * offset has been subtracted.
	 */
	public void setPropertyValue(int index, Object val)
	{
		try
		{
			index -= m_IndexOffset;
			switch (index)
			{
				case 0:
				{
					m_StyleName = (String)val;
					if (m_StyleName != null) { m_StyleName = m_StyleName.trim(); }
					cacheStyle();
					break;
				}
				default:
				{
					throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
				}
			}
		}
		catch (Exception ex)
		{
			// A null val reaches here only if the switch threw.
			throw new IllegalArgumentException("Error setting " + index + " with " + val + "("+(val == null ? null : val.getClass())+") : " + ex);
		}
	}

	/**
	 * Names in this element's own list go through the index path, where a local value wins; every
	 * other name goes straight to the fallback chain. The parent step asks by name, so inherited
	 * values can climb through several ancestors.
	 */
	public Object getPropertyValue (Name name)
	{
		int out = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (out < 0)
		{
			Object val = null;

			if (m_Style != null)
			{
				val = m_Style.getValue(name);
			}
			if (val == null && StyleManager.isInherited(name))
			{
				IStyledElement parent = getParentStyledElement();
				if (parent != null)
				{
					val = parent.getPropertyValue(name);
				}
			}
			if (val == null)
			{
				IResourceProvider styles = getResourceProvider();
				if (styles != null)
				{
					IStyle style = styles.getStyle(getDefaultStyle());

					if (style != null)
					{ val = style.getValue(name); }
				}
			}
			if (val == null)
			{
				val = DefaultStyle.current().getValue(name);
			}
			return val;
		}
		else
		{return getPropertyValue(out + m_IndexOffset);}
	}

	public Object getPropertyValue(int index)
	{
		Object val = getLocalPropertyValue(index);
		if (val == null)
		{ val = getDefaultPropertyValue(index); }
		return val;
	}

	public boolean isLocalPropertyValue(int index)
	{ return getLocalPropertyValue(index) != null; }

	public boolean isPropertyEditable(int index)
	{	return true; }

	/**
	 * Only the style name is stored locally.
	 */
	protected Object getLocalPropertyValue(int index)
	{
		switch (index - m_IndexOffset)
		{
			case 0:
			return m_StyleName;
			default:
			throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
		}
	}

	/**
	 * Follows the same chain as the name-based lookup, keyed by the declared property name; for
	 * index 0 that is the Name built from "StyledElement.StyleName".
	 */
	protected Object getDefaultPropertyValue(int index)
	{
		Object val = null;
		Name name = m_PropertyNames[index - m_IndexOffset];

		if (m_Style != null)
		{
			val = m_Style.getValue(name);
		}

		if (val == null && StyleManager.isInherited(name))
		{
			IStyledElement parent = getParentStyledElement();
			if (parent != null)
			{
				val = parent.getPropertyValue(name);
			}
		}

		if (val == null)
		{
			IResourceProvider styles = getResourceProvider();
			if (styles != null)
			{
				IStyle style = styles.getStyle(getDefaultStyle());
				if (style != null)
				{ val = style.getValue(name); }
			}
		}

		if (val == null)
		{
			val = DefaultStyle.current().getValue(name);
		}
		return val;
	}

	/**
	 * Parallel to m_PropertyTypeStrings: the type at each position belongs to the name at the same
	 * position.
	 */
	private static String[] m_PropertyNameStrings =
	{
		"StyledElement.StyleName".intern(),
	};

	private static String[] m_PropertyTypeStrings =
	{
		"Choice.Style",
	};

	/**
	 * Zero because no properties come before these, so indices equal positions in the arrays.
	 */
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;
	protected String m_StyleName;
	protected IStyle m_Style;

	/**
	 * A failure is only logged, which can leave the name and type arrays partly filled.
	 */
	static
	{
		m_IndexOffset = 0;
		try
		{
			int length = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[length];
			m_PropertyTypes = new PropertyType[length];
			for (int i = 0; i < length; i++)
			{
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		}
		catch (Throwable x)
		{ logError("Error in property initialization", x); }
	}

	public static int getIndexOffset()
	{
		return m_IndexOffset;
	}

	public abstract StyledElement deepCopy();

	/**
	 * Copies the name only; the copy must cache its own style.
	 */
	protected void copyInto(StyledElement left)
	{
		//copy all fields at this level
		left.m_StyleName = m_StyleName;
	}

	/**
	 * The style must be non-null, because its name is read at once; cacheStyle is not called, so
	 * the given object is used as is.
	 */
	public void setStyle(IStyle style)
{
	m_Style = style;
	m_StyleName = m_Style.getName();
	}

	public IStyle getStyle()
	{
		return m_Style;
	}
}
