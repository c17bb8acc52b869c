/*
 * Writes an ant-file element the same way as the other identifier writers: attributes from
 * buildAttributes, then outputChild and outputChildren, between the start and end tags.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a AntFile as AntFileSAX reads it: the name attribute and the parameters.
 */
public class AntFileSAXOut extends IdentifierSAXOut
{
	public String getTagName()
	{
		return "ant-file";
	}
	public void output(ISAXOut out, IBean _bean)
	{
		// The element name is the bean's own tag name; the three-argument form lets the caller
		// choose it.
		output(out, _bean, _bean.getTagName());
	}
	public void output(ISAXOut out, IBean _bean, String tag)
	{
		AntFile bean = (AntFile) _bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean, attrs);
		out.startElement(tag, attrs);
		outputChild(out, bean);
		outputChildren(out, bean);
		out.endElement(tag);
	}
}
