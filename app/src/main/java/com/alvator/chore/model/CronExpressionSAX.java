/*
 * Parses a cron-expression element into a CronExpression, taking its value and remark from the
 * attributes of the first matching start tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * CronExpressionSAX.java
 *
 */


public class CronExpressionSAX extends BasicSAXDelegate
{
	private String m_Tag;
	protected CronExpression m_CronExpression;

	public CronExpressionSAX()
	{
		this("cron-expression");
	}

	public CronExpressionSAX(String tag)
	{
		m_Tag = tag;
		setCronExpression(new CronExpression());
	}

	public String getTag()
	{
		return m_Tag;
	}

	protected void setCronExpression(CronExpression cronExpression)
	{
		m_CronExpression = cronExpression;
	}

	public Object getObject()
	{
		return m_CronExpression;
	}

	protected void doStart(String name, Attributes attrs)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else super.doStart(name,attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		// Attributes.getValue returns null for a missing attribute, so an absent value or remark
		// stays null and copyAttrs later skips it.
		m_CronExpression.setValue(attrs.getValue("value"));
		m_CronExpression.setRemark(attrs.getValue("remark"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

}
