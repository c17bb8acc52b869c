/*
 * Serializes a CronExpression bean as a SAX element that carries optional value and remark
 * attributes and has no content. Each output variant builds the attributes, opens the element,
 * runs the empty child hooks and closes it. The two variants differ only in whether the element
 * name comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Data output utility for CronExpression
 *
 * @see         CronExpressionSAX
 * @see         CronExpression
 * @see         IBeanSAXOut
 */
public class CronExpressionSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "cron-expression";
	}
	/**
	 * Uses the bean's own tag name; the bean must be a CronExpression or the cast throws
	 * ClassCastException.
	 */
	public void output(ISAXOut saxout, IBean bean)
	{
		CronExpression obj = (CronExpression) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	/**
	 * The name argument replaces the bean's tag, so a parent can write the same bean under a
	 * field-specific element name.
	 */
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		CronExpression obj = (CronExpression) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	public void buildAttributes(CronExpression obj, AttributesImpl attrs)
	{
		// An empty namespace URI, with the local name reused as the qualified name, gives plain
		// unprefixed attributes; null values are left out rather than written as empty.
		final String uri = "";
		String val;
		if ((val = obj.getValue()) != null)
			attrs.addAttribute(uri, "value", "value", "CDATA", val);
		if ((val = obj.getRemark()) != null)
			attrs.addAttribute(uri, "remark", "remark", "CDATA", val);
	}
	public void outputChild(ISAXOut saxout, CronExpression obj)
	{
		// currently no child for output
	}
	public void outputChildren(ISAXOut saxout, CronExpression obj)
	{
		// currently no children for output
	}
}
