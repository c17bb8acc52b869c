/*
 * Writes a Value as an element whose visible attribute is "Yes" or "No", followed by its font
 * under the tag "font" and its format under the format's own tag name, which is the layout
 * ValueSAX reads. The two output methods differ only in whether the element name comes from the
 * bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ValueSAXOut implements IBeanSAXOut
{
	public String getTagName() { return "value"; }

	public void output(ISAXOut out, IBean bean)
	{
		Value value = (Value)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(value, attrs);

		out.startElement(bean.getTagName(), attrs);
		outputChild(out, value);
		outputChildren(out, value);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag)
	{
		Value value = (Value)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(value, attrs);

		out.startElement(tag, attrs);
		outputChild(out, value);
		outputChildren(out, value);
		out.endElement(tag);
	}

	public void buildAttributes(Value value, AttributesImpl attrs)
	{
		String attr = "visible";
		attrs.addAttribute("", attr, attr, "CDATA", value.isVisible() ? "Yes" : "No");
	}
	
	public void outputChild(ISAXOut out, Value value)
	{
		out.output(value.getFont(), "font");
		out.output(value.getFormat());
	}

	/**
	 * Empty hook where subclasses can write more children after the font and format.
	 */
	public void outputChildren(ISAXOut out, Value value)
	{
	}
}
