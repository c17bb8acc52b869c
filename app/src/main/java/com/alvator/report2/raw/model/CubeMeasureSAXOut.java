/*
 * Writes a CubeMeasure back out as an XML element through ISAXOut. output builds the attribute
 * list, opens the element, and writes the format child before the cell-render and base-class
 * children, then closes the element. Attribute names match those read by CubeMeasureSAX, and
 * booleans are written as "Yes"/"No". Properties with a null value are omitted, so the output
 * holds only what the object returns for each slot.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class CubeMeasureSAXOut
	extends RawModelElementSAXOut
{
	public String getTagName()
	{
		return "cube-measure";
	}

	/**
	 * The element is named after bean.getTagName(), and the same name is used for both start and
	 * end.
	 */
	public void output(ISAXOut saxOut, IBean bean)
	{
		CubeMeasure cubeMeasure = (CubeMeasure)bean;
		AttributesImpl attrs = new AttributesImpl();
		this.buildAttributes(cubeMeasure, attrs);
		saxOut.startElement(bean.getTagName(), attrs);
		outputChild(saxOut, cubeMeasure);
		outputChildren(saxOut, cubeMeasure);
		saxOut.endElement(bean.getTagName());
	}

	/**
	 * This variant writes identical content under a caller-chosen element name, for measures
	 * embedded under a different tag.
	 */
	public void output(ISAXOut saxOut, IBean bean, String tag)
	{
		CubeMeasure cubeMeasure = (CubeMeasure)bean;
		AttributesImpl attrs = new AttributesImpl();
		this.buildAttributes(cubeMeasure, attrs);
		saxOut.startElement(tag, attrs);
		// outputChild runs before outputChildren, so the format element always precedes the
		// cell-render elements.
		outputChild(saxOut, cubeMeasure);
		outputChildren(saxOut, cubeMeasure);
		saxOut.endElement(tag);		
	}

	/**
	 * Name, function and pattern are read through getters. Every other value is read by index with
	 * getLocalPropertyValue, using a 1-based slot number n within CubeMeasure's own properties:
	 * index = getIndexOffset() + n - 1. For example, n = 7 gives offset + 6 for background-color.
	 * Any null slot means the attribute is left out.
	 */
	public void buildAttributes(CubeMeasure cubeMeasure, AttributesImpl attrs)
	{
		String value = cubeMeasure.getName();
		if (value != null)
		{
			attrs.addAttribute("", "name", "name", "CDATA", value);
		}

		value = cubeMeasure.getFunction();
		if (value != null)
		{
			attrs.addAttribute("", "function", "function", "CDATA", value);
		}

		value = cubeMeasure.getPattern();
		if (value != null)
		{
			attrs.addAttribute("", "pattern", "pattern", "CDATA", value);
		}
		
		// Slot 1 maps to index offset + 0, the first property CubeMeasure adds after its parent's.
		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 1 - 1);
		if (value != null)
		{
			attrs.addAttribute("", "text-align", "text-align", "CDATA", value);
		}
		
		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 2 - 1);
		if (value != null)
		{
			attrs.addAttribute("", "icon-align", "icon-align", "CDATA", value);
		}

		Boolean bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 3 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "show-text", "show-text", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 4 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "show-icon", "show-icon", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		// Locale.toString() writes forms such as "en_US"; CubeMeasureSAX turns the attribute back
		// into a Locale with BeanUtil.buildLocale.
		Locale locale = (Locale) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 5 - 1);
		if (locale != null)
		{
			attrs.addAttribute("", "locale", "locale", "CDATA", locale.toString());
		}
		
		// Slot 6 is skipped here because it holds the format bean, which outputChild writes as a
		// nested element instead of an attribute.
		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 7 - 1);
		if (value  != null)
		{
			attrs.addAttribute("", "background-color", "background-color", "CDATA", value);
		}

		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 8 - 1);
		if (value  != null)
		{
			attrs.addAttribute("", "font-name", "font-name", "CDATA", value);
		}

		// Integer slots are written in decimal with toString, the form CubeMeasureSAX parses with
		// Integer.valueOf.
		Integer font_size = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 9 - 1);
		if (font_size != null)
		{
			attrs.addAttribute("", "font-size", "font-size", "CDATA", font_size.toString());
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 10 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "font-bold", "font-bold", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 11 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "font-italic", "font-italic", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 12 - 1);
		if (value  != null)
		{
			attrs.addAttribute("", "font-color", "font-color", "CDATA", value);
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 13 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "font-underline", "font-underline", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 14 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "font-strikethrough", "font-strikethrough", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		Integer i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 15 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "padding-left", "padding-left", "CDATA", i.toString());
		}

		i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 16 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "padding-right", "padding-right", "CDATA", i.toString());
		}

		i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 17 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "padding-top", "padding-top", "CDATA", i.toString());
		}

		i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 18 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "padding-bottom", "padding-bottom", "CDATA", i.toString());
		}

		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 19 - 1);
		if (value  != null)
		{
			attrs.addAttribute("", "border-style", "border-style", "CDATA", value);
		}

		i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 20 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "border-width", "border-width", "CDATA", i.toString());
		}

		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 21 - 1);
		if (value  != null)
		{
			attrs.addAttribute("", "border-color", "border-color", "CDATA", value);
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 22 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "border-left", "border-left", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 23 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "border-right", "border-right", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 24 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "border-top", "border-top", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		bool = (Boolean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 25 - 1);
		if (bool != null)
		{
			attrs.addAttribute("", "border-bottom", "border-bottom", "CDATA", bool.booleanValue() ? "Yes" : "No");
		}

		// Slots 26 and 27 come last. With slots 1 to 25 they make 27 consecutive indices starting
		// at the offset.
		value = (String) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 26 - 1);
		if (value != null)
		{
			attrs.addAttribute("", "width-override-type", "width-override-type", "CDATA", value);	
		}

		i = (Integer) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 27 - 1);
		if (i != null)
		{
			attrs.addAttribute("", "width-override", "width-override", "CDATA", i.toString());	
		}
		
		// Base-class attributes are appended after the measure's own attributes.
		super.buildAttributes(cubeMeasure, attrs);
	}

	public void outputChild(ISAXOut saxOut, CubeMeasure cubeMeasure)
	{
		super.outputChild(saxOut, cubeMeasure);
		// Slot 6, at offset + 5, is the format object. It is written under the fixed name
		// "format", the tag CubeMeasureSAX hands to FormatSAX.
		IBean bean = (IBean) cubeMeasure.getLocalPropertyValue(CubeMeasure.getIndexOffset() + 6 - 1);
		if (bean != null)
		{
			saxOut.output(bean, "format");
		}
	}

	public void outputChildren(ISAXOut saxOut, CubeMeasure cubeMeasure)
	{
		super.outputChildren(saxOut, cubeMeasure);
		// The cell renders are written from the measure's iterator after the base-class children.
		saxOut.output(cubeMeasure.getCellRenderIterator());
	}
}
