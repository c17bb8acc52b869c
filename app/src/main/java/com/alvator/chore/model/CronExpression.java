/*
 * Holds a cron-style schedule string together with a free-text remark. It supports the bean
 * operations: writing both fields to a JDOM element, shallow and deep copies, and a loaded flag.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * CronExpression.java
 *
 */


public class CronExpression implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CronExpression.class);

	protected static void logError(String msg)
	{
		m_Log.error(msg);
	}

	protected static void logError(String msg, Throwable t)
	{
		m_Log.error(msg, t);
	}

	protected static void logInfo(String msg)
	{
		m_Log.info(msg);
	}

	public static boolean isHidden(String attrName)
	{
		return false;
	}

	protected String m_Value;
	protected String m_Remark;

	/**
	 * Set only by loaded(). Neither copy method carries it over, so copies start with it false.
	 */
	protected boolean m_IsLoaded;

	public CronExpression()
	{
	}

	public String getTagName()
	{
		return "cron-expression";
	}

	public void loaded() 
	{
		m_IsLoaded = true;
	}

	public void dispose() 
	{
	}

	public void copyAttrs(Element root)
	{
		// Null fields are left off the element rather than written as empty attributes.
		if (m_Value != null)
			root.setAttribute("value", m_Value);
		if (m_Remark != null)
			root.setAttribute("remark", m_Remark);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		// getClass().newInstance() keeps a subclass's runtime class, while deepCopy below always
		// builds a plain CronExpression.
		CronExpression copy = (CronExpression)getClass().newInstance();
		copy.m_Value = m_Value;
		copy.m_Remark = m_Remark;
		return copy;
	}

	public String getValue()
	{
		return m_Value;
	}

	public void setValue(String value)
	{
		m_Value = value;
	}

	public String getRemark()
	{
		return m_Remark;
	}

	public void setRemark(String remark)
	{
		m_Remark = remark;
	}

	public CronExpression deepCopy()
	{
		CronExpression o = new CronExpression();
		copyInto(o);
		return o;
	}

	protected void copyInto(CronExpression o)
	{
		o.m_Value = m_Value;
		o.m_Remark = m_Remark;
	}

}
