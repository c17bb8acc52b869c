/*
 * Writes a ControlSource out as SAX events. The attributes are built from the non-null getters,
 * then the element is opened, the two child hooks run, the text body is written as character data,
 * and the element is closed. This mirrors what ControlSourceSAX reads back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ControlSourceSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "control-source";
	}

	/**
	 * The element name comes from bean.getTagName(), which for ControlSource is "control-source".
	 */
	public void output(ISAXOut out, IBean bean)
	{
		ControlSource obj = (ControlSource) bean;        
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, obj);
		outputChildren(out, obj);
		out.characters(obj.getText());
		out.endElement(bean.getTagName());
	}

	/**
	 * Uses the caller's tag name, matching ControlSourceSAX(String) for sources stored under
	 * another element name.
	 */
	public void output(ISAXOut out, IBean bean, String tag)
	{
		ControlSource obj = (ControlSource) bean;        
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		out.startElement(tag, attrs);
		outputChild(out, obj);
		outputChildren(out, obj);
		out.characters(obj.getText());
		out.endElement(tag);
	}

	public void buildAttributes(ControlSource bean, AttributesImpl attrs)
	{
		// xml:space="preserve" asks readers that honour it to keep the whitespace and line breaks
		// in the text body, such as the lines of a script.
		attrs.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");

		String val;

		if ((val = bean.getType()) != null)
		{
			String name = "type";
			attrs.addAttribute("", name, name, "CDATA", val);
		}

		if ((val = bean.getDataSource()) != null)
		{
			String name = "datasource";
			attrs.addAttribute("", name, name, "CDATA", val);
		}

		if ((val = bean.getField()) != null)
		{
			String name = "field";
			attrs.addAttribute("", name, name, "CDATA", val);
		}

		if ((val = bean.getOperation()) != null)
		{
			String name = "operation";
			attrs.addAttribute("", name, name, "CDATA", val);
		}

		// running-value is always emitted as "Yes" or "No", while each other attribute is added
		// only when non-null.
		String name = "running-value";
		attrs.addAttribute("", name, name, "CDATA", bean.isRunningValue() ? "Yes" : "No");

		if ((val = bean.getRange()) != null)
		{
			String name2 = "range";
			attrs.addAttribute("", name2, name2, "CDATA", val);
		}

		if ((val = bean.getURL()) != null)
		{
			String name2 = "url";
			attrs.addAttribute("", name2, name2, "CDATA", val);
		}

		if ((val = bean.getURLType()) != null)
		{
			String name2 = "url-type";
			attrs.addAttribute("", name2, name2, "CDATA", val);
		}

		if ((val = bean.getDisplayName()) != null)
		{
			String name2 = "display-name";
			attrs.addAttribute("", name2, name2, "CDATA", val);
		}

	}

	/**
	 * Both child hooks write nothing here, so the element holds only its text body.
	 */
	public void outputChild(ISAXOut out, ControlSource bean)
	{
	}

	public void outputChildren(ISAXOut out, ControlSource bean)
	{
	}
}
