/*
 * Writes a StyleItem as one element whose non-null name and value become CDATA attributes; the
 * element has no content, since neither child method emits anything. The two output overloads
 * differ only in the tag: one uses the bean's own tag, "item", and the other uses a tag the caller
 * supplies.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public
class StyleItemSAXOut
	implements IBeanSAXOut
{
	public String getTagName()
	{ return "item"; }

	public void output(ISAXOut output, IBean bean)
	{
		StyleItem element = (StyleItem)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(element, attrs);
		output.startElement(bean.getTagName(), attrs);
		outputChild(output, element);
		outputChildren(output, element);
		output.endElement(bean.getTagName());
	}

	public void output(ISAXOut output, IBean bean, String tag)
	{
		StyleItem element = (StyleItem)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(element, attrs);
		output.startElement(tag, attrs);
		outputChild(output, element);
		outputChildren(output, element);
		output.endElement(tag);
	}

	/**
	 * Each attribute gets an empty namespace URI and the same local and qualified name; for
	 * example, name "bold" and value "true" give name="bold" value="true", and a null value is
	 * simply left out.
	 */
	public void buildAttributes(StyleItem element, AttributesImpl attrs)
	{
		String tmp;

		//name
		tmp = element.getName();
		if (tmp != null)
		{
			String name = "name";
			attrs.addAttribute("", name, name, "CDATA", tmp);
		}

		//value
		tmp = element.getValue();
		if (tmp != null)
		{
			String name = "value";
			attrs.addAttribute("", name, name, "CDATA", tmp);
		}
	}

	public void outputChild(ISAXOut output, StyleItem element)
	{
		//attribute is entirely within the tag, so
		//this method does nothing
	}

	public void outputChildren(ISAXOut output, StyleItem element)
	{
		//attribute is entirely within the tag, so
		//this method does nothing
	}
}
