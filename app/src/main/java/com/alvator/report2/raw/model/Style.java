/*
 * Holds a named set of StyleItems keyed by item name, optionally extending a base style named by
 * m_BaseName. getValue looks in its own items first, converts the stored string through the master
 * property list, and otherwise asks the base style, which it resolves through the parent's
 * IResourceProvider, so a chain of base styles is followed recursively. The same item map is
 * filled by SAX parsing through addStyleItem and read by output through getStyleItemIterator. The
 * copy constructor and deepCopy duplicate every item, while shallowCopy copies only the two names.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.IMasterPropertyList;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyHolder;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.property.PropertyAdapter;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Style is a named set of style items, optionally extending a base style.
**/
public
class Style
	implements IBean, Comparable<Style>, PropertyHolder, IStyle
{
	private static ElxLoggerJ	m_Log;
	static
	{
		m_Log = ElxLoggerJ.getLogger(Style.class);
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

	/**
	 * Source of the IResourceProvider used to resolve the base style; while it is null,
	 * getBaseStyle returns null and lookups stop at this style.
	 */
	private IAdaptable		m_Parent;

	public String getTagName()
	{ return "style"; }

	public IAdaptable getParent()
	{ return m_Parent; }

	public void setParent(IAdaptable adaptable)
	{ m_Parent = adaptable; }

	/**
	 * Every value in m_Default is cast to IBean, which StyleItem implements.
	 */
	public void loaded()
	{
		//mark us as loaded
		m_IsLoaded = true;

		//notify all contained beans that loading is complete
		for (Iterator I = m_Default.values().iterator(); I.hasNext(); )
		{ ((IBean)I.next()).loaded(); }
	}

	/**
	 * After this the item map is null, so the style must not be used again; the null check makes a
	 * second call harmless.
	 */
	public void dispose()
	{
		if (m_Default != null)
		{
			for (Iterator I = m_Default.values().iterator(); I.hasNext(); )
			{ ((IBean)I.next()).dispose(); }
		}
		m_Default = null;
	}

	protected boolean m_IsLoaded;

	public void copyAttrs(Element element)
	{
		if (m_Name != null)
		{ element.setAttribute("name", m_Name); }
		if (m_BaseName != null)
		{ element.setAttribute("base-name", m_BaseName); }
	}

	/**
	 * Uses the runtime class's no-arg constructor so a subclass copies as itself; the copy starts
	 * with an empty item map.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		//create a new instance of the same class
		Style left = (Style)getClass().newInstance();

		//copy attributes at this level
		left.m_Name = this.m_Name;
		left.m_BaseName = this.m_BaseName;
		return left;
	}

	/**
	 * The master property list is looked up once per instance and later converts item strings in
	 * getValue and supplies types in getProperty.
	 */
	public Style()
	{
		m_MasterPropertyList = Elixir.get(IMasterPropertyList.class);
	}

	/**
	 * Each item is duplicated with the StyleItem copy constructor and keyed again by its name, so
	 * the two styles share no items.
	 */
	public Style(Style right)
	{
		this();

		//copy attributes at this level
		m_Name = right.m_Name;
		m_BaseName = right.m_BaseName;

		//copy all children
		for (Iterator I = right.m_Default.values().iterator(); I.hasNext(); )	// StyleItem
		{
			StyleItem tmp = (StyleItem)I.next();	// StyleItem
			addStyleItem(new StyleItem(tmp));
		}
	}

	/**
	 * For example, name "Title" with base "Heading" gives "Title extends Heading", while a base of
	 * "  " gives just "Title".
	 */
	public String toString()
	{
		if (m_BaseName == null || m_BaseName.trim().length() == 0)
		{ return m_Name; }
		else
		{ return m_Name + " extends " + m_BaseName; }
	}

	/**
	 * For example, if style A extends B and only B has the requested item, A finds no local item,
	 * resolves B and returns B.getValue with the same Name; if neither has it, the result is null.
	 */
	public Object getValue(Name name)
	{
		StyleItem item = getStyleItem(name.getName());
		if (item != null)
		{
			return m_MasterPropertyList.getValue(new Name(item.getName()), item.getValue());
		}
		else
		{
			IStyle bs = getBaseStyle();
			if (bs != null)
			{
				return bs.getValue(name);
			}
			else
			{return null; }
		}
	}

	/**
	 * Orders styles by name alone, so both names must be non-null.
	 */
	public int compareTo(Style right)
	{ return m_Name.compareTo(right.m_Name); }

	/**
	 * Reports only the local item names, not names inherited from the base style.
	 */
	public void getPropertyNames(Set names)
	{ for (Iterator t = m_Default.keySet().iterator(); t.hasNext();)	// String
	{
		String id = (String)t.next();	// String
		names.add(BeanUtil.getName(id));
	} }

	/**
	 * Unlike getValue, this does not fall back to the base style, and it returns null when the
	 * master list has no type for the name.
	 */
	public Property getProperty(Name name)
	{
		StyleItem item = getStyleItem(name.getName());
		if (item != null)
		{
			PropertyType type = m_MasterPropertyList.getPropertyType(name);
			return type != null ?
				new Property(new PropertyAdapter(item, name, type), 0) : null;
		}
		return null;
	}

	private IMasterPropertyList	m_MasterPropertyList;

	/**
	 * Needs both a parent and a non-blank base name; the parent must adapt to an
	 * IResourceProvider, because the result is used without a null check.
	 */
	protected IStyle getBaseStyle()
	{
		if (m_Parent != null && StringUtil.notEmpty(m_BaseName))
		{
			//get the base style from our parent's resource provider
			IResourceProvider provider = m_Parent.getAdapter(IResourceProvider.class);
			return provider.getStyle(m_BaseName);
		}
		return null;
	}

	/**
	 * Items are keyed by their trimmed name, so adding an item whose name is already present
	 * replaces the earlier one.
	 */
	public void addStyleItem(StyleItem item)
	{
		String sKey0 = item.getName();
		m_Default.put(sKey0, item);
	}

	public void removeStyleItem(StyleItem item)
	{
		String sKey0 = item.getName();
		m_Default.remove(sKey0);
	}

	public StyleItem getStyleItem(String id)
	{ return m_Default.get(id); }

	public Iterator<StyleItem> getStyleItemIterator()
	{ return m_Default.values().iterator(); }

	public int getStyleItemCount()
	{ return m_Default.size(); }

	/**
	 * Returns the live map, so changes made through it change this style.
	 */
	public Map<String, StyleItem> getStyleItemMap()
	{ return m_Default; }

	public void setStyleItemMap(Map<String, StyleItem> item)
	{ m_Default = item; }
	
	public String getName()
	{ return m_Name; }

	public void setName(String name)
	{
		m_Name = name;
		if (m_Name != null) { m_Name = m_Name.trim(); }
	}

	public String getBaseName()
	{ return m_BaseName; }

	public void setBaseName(String baseName)
	{
		m_BaseName = baseName;
		if (m_BaseName != null) { m_BaseName = m_BaseName.trim(); }
	}

	/**
	 * Item name to item; the only place items are stored.
	 */
	protected Map<String, StyleItem> m_Default = new HashMap<String, StyleItem>();	// StyleItem
	protected String m_Name;
	protected String m_BaseName;

	/**
	 * Always creates a plain Style, even when called on a subclass.
	 */
	public Style deepCopy()
	{
		//create a new object
		Style left = new Style();

		//copy all fields at this level
		copyInto(left);

		//return the copy
		return left;
	}

	/**
	 * Gives the target a fresh map, so any items it held before are dropped, then fills it with
	 * deep copies of this style's items.
	 */
	protected void copyInto(Style left)
	{
		//copy all fields at this level
		left.m_Name = m_Name;
		left.m_BaseName = m_BaseName;
		left.m_Default = new HashMap<String, StyleItem>();
		for (Iterator t = m_Default.entrySet().iterator(); t.hasNext();)	// Map.Entry
		{
			Map.Entry entry = (Map.Entry)t.next();	// Map.Entry
			left.addStyleItem(((StyleItem)entry.getValue()).deepCopy());
		}
	}
}
