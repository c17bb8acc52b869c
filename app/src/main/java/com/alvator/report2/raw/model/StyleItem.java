package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
* StyleItem is a single named style value.
**/
public
class StyleItem
	implements IBean
{
	private static ElxLoggerJ	m_Log;
	static
	{
		m_Log = ElxLoggerJ.getLogger(StyleItem.class);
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
	{ return "item"; }

	public void loaded()
	{
		//mark us as loaded
		m_IsLoaded = true;
	}

	public void dispose()
	{
	}

	protected boolean m_IsLoaded;

	public void copyAttrs(Element element)
	{
		if (m_Name != null)
		{ element.setAttribute("name", m_Name); }
		if (m_Value != null)
		{ element.setAttribute("value", m_Value); }
	}

	/**
	 * Needs a public no-argument constructor on the runtime class, or newInstance fails.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		//create a new instance of the same class
		StyleItem left = (StyleItem)getClass().newInstance();

		//copy attributes at this level
		left.m_Name = this.m_Name;
		left.m_Value = this.m_Value;
		return left;
	}

	public StyleItem()
	{}

	public StyleItem(StyleItem right)
	{

		//copy attributes at this level
		m_Name = right.m_Name;
		m_Value = right.m_Value;
	}

	public String getName()
	{ return m_Name; }

	/**
	 * Names are trimmed so they match the keys Style uses for lookup; values are kept as given.
	 */
	public void setName(String name)
	{
		m_Name = name;
		if (m_Name != null) { m_Name = m_Name.trim(); }
	}

	public String getValue()
	{ return m_Value; }

	public void setValue(String value)
	{ m_Value = value; }

	protected String m_Name;
	protected String m_Value;

	public StyleItem deepCopy()
	{
		//create a new object
		StyleItem left = new StyleItem();

		//copy all fields at this level
		copyInto(left);

		//return the copy
		return left;
	}

	/**
	 * Only name and value are copied; the loaded flag keeps its default.
	 */
	protected void copyInto(StyleItem left)
	{
		//copy all fields at this level
		left.m_Name = m_Name;
		left.m_Value = m_Value;
	}
}
