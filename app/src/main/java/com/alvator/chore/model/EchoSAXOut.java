/*
 * Writes an Echo as an element with the Task attributes plus xml:space set to preserve, then its
 * child output, and last its text as character data before the end tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class EchoSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "echo";
	}
	public void output(ISAXOut saxout, IBean bean)
	{
		Echo obj = (Echo) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		// The text comes after any child output, just before the end tag.
		saxout.characters(obj.getText());
		saxout.endElement(bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		Echo obj = (Echo) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.characters(obj.getText());
		saxout.endElement(name);
	}
	public void buildAttributes(Echo obj, AttributesImpl attrs)
	{
		// The XML standard binds the xml prefix to this fixed namespace; marking space as
		// preserved tells consumers to keep the text's leading, trailing and repeated whitespace.
		final String uri = "http://www.w3.org/XML/1998/namespace";
		attrs.addAttribute(uri, "space", "xml:space", "CDATA", "preserve");
		super.buildAttributes(obj, attrs);
	}
	public void outputChild(ISAXOut saxout, Echo obj)
	{
		super.outputChild(saxout, obj);
	}
	public void outputChildren(ISAXOut saxout, Echo obj)
	{
		super.outputChildren(saxout, obj);
	}
}
