/*
 * Writes a Style as an element carrying its non-null name and base-name attributes, with its items
 * written as child elements by the output.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public
class StyleSAXOut
	implements IBeanSAXOut
{
	public String getTagName()
	{ return "style"; }

	public void output(ISAXOut output, IBean bean)
	{
		Style element = (Style)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(element, attrs);
		output.startElement(bean.getTagName(), attrs);
		outputChild(output, element);
		outputChildren(output, element);
		output.endElement(bean.getTagName());
	}

	public void output(ISAXOut output, IBean bean, String tag)
	{
		Style element = (Style)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(element, attrs);
		output.startElement(tag, attrs);
		outputChild(output, element);
		outputChildren(output, element);
		output.endElement(tag);
	}

	/**
	 * Same pattern as for items: empty namespace URI, identical local and qualified names, and
	 * null values omitted.
	 */
	public void buildAttributes(Style element, AttributesImpl attrs)
	{
		String tmp;

		//name
		tmp = element.getName();
		if (tmp != null)
		{
			String name = "name";
			attrs.addAttribute("", name, name, "CDATA", tmp);
		}

		//base-name
		tmp = element.getBaseName();
		if (tmp != null)
		{
			String name = "base-name";
			attrs.addAttribute("", name, name, "CDATA", tmp);
		}
	}

	public void outputChild(ISAXOut output, Style element)
	{
		//attribute is entirely within the tag, so
		//this method does nothing
	}

	/**
	 * Items come out in the map's iteration order, which for the default HashMap is not the order
	 * in which they were parsed.
	 */
	public void outputChildren(ISAXOut output, Style element)
	{
		//StyleItem children
		output.output(element.getStyleItemIterator());
	}
}
