/*
 * Writes a FileCriteria as an empty element whose type, when and value attributes mirror what
 * FileCriteriaSAX reads back. Both output variants run attributes, start tag, the empty child
 * hooks and end tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FileCriteriaSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "file-criteria";
	}
	public void output(ISAXOut saxout, IBean bean)
	{
		FileCriteria obj = (FileCriteria) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		FileCriteria obj = (FileCriteria) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	/**
	 * Null fields are omitted, so a field that was null comes back null after reading the output
	 * again; the empty URI makes each attribute unqualified.
	 */
	public void buildAttributes(FileCriteria obj, AttributesImpl attrs)
	{
		final String uri = "";
		String val;
		if ((val = obj.getTest()) != null)
			attrs.addAttribute(uri, "type", "type", "CDATA", val);
		if ((val = obj.getWhen()) != null)
			attrs.addAttribute(uri, "when", "when", "CDATA", val);
		if ((val = obj.getValue()) != null)
			attrs.addAttribute(uri, "value", "value", "CDATA", val);
	}
	/**
	 * Criteria have no nested elements; these hooks keep the same call shape as the other writers.
	 */
	public void outputChild(ISAXOut saxout, FileCriteria obj)
	{
	}
	public void outputChildren(ISAXOut saxout, FileCriteria obj)
	{
	}
}
