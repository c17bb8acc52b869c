/*
 * Writes a TOCElementHolder out as SAX events in the layout TOCElementHolderSAX reads: attributes
 * first, then the format and control-source children, then Chunk's children. The two output
 * methods differ only in the element name, which is either the bean's tag or a label given by the
 * caller. Values are read through getLocalPropertyValue at the index offset plus the 1-based
 * constant minus 1, so only values set on the holder are written and style defaults are not.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

/**
 *	SAXOut Table of Contents Element Holder.
**/
public class TOCElementHolderSAXOut
	extends ChunkSAXOut
{
	public String getTagName()
	{
		return "toc";
	}
	
	public void output(ISAXOut out, IBean bean)
	{
		TOCElementHolder t = (TOCElementHolder)bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(t, attributes);
		out.startElement(bean.getTagName(), attributes);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(bean.getTagName());
	}
	
	public void output(ISAXOut out, IBean bean, String label)
	{
		TOCElementHolder t = (TOCElementHolder)bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(t, attributes);
		out.startElement(label, attributes);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(label);
	}
	
	public void buildAttributes(TOCElementHolder t, AttributesImpl attributes)
	{
		String name = "table-of-contents";
		Boolean value = (Boolean)t.getLocalPropertyValue
			(TOCElementHolder.getIndexOffset() + 1 - 1);
		if (value != null)
			attributes.addAttribute("", name, name, "CDATA",
									value.booleanValue() ? "Yes" : "No");
		
		name = "locale";
		Locale locale = (Locale)t.getLocalPropertyValue
			(TOCElementHolder.getIndexOffset() + 2 - 1);
		if (locale != null)
			attributes.addAttribute("", name, name, "CDATA", locale.toString());
		
		super.buildAttributes(t, attributes);
	}
	
	public void outputChild(ISAXOut out, TOCElementHolder t)
	{
		// Chunk's child content comes before the format and control-source elements.
		super.outputChild(out, t);
		Object object = t.getLocalPropertyValue
			(TOCElementHolder.getIndexOffset() + 3 - 1);
		if (object != null)
			out.output((IBean)object, "format");
		
		object = t.getLocalPropertyValue
			(TOCElementHolder.getIndexOffset() + 4 - 1);
		if (object != null)
			out.output((IBean)object, "control-source");
	}
	
	public void outputChildren(ISAXOut out, TOCElementHolder t)
	{
		super.outputChildren(out, t);
	}
}
