/*
 * Writes a Format bean as an XML element whose attributes carry each setting in the form FormatSAX
 * reads back: integers as plain decimal text and booleans as Yes or No. The two output overloads
 * differ only in the element name. outputChild and outputChildren are hooks that run between the
 * start and end tags; here they are empty, so the element has no content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Converts the object structure into its textual representation
 */
public class FormatSAXOut implements IBeanSAXOut
{
	public String getTagName() { return "format"; }
	@Override
	public void output(ISAXOut isaxout, IBean ielx)
	{
		// The cast assumes the caller passes a Format; any other IBean throws ClassCastException
		// here.
		Format format = (Format) ielx;

		AttributesImpl atts = new AttributesImpl();

		buildAttributes(format, atts);

		isaxout.startElement(ielx.getTagName(), atts);

		outputChild(isaxout, format);
		outputChildren(isaxout, format);

		isaxout.endElement(ielx.getTagName());
	}

	@Override
	public void output(ISAXOut isaxout, IBean ielx, String s)
	{
		Format format = (Format) ielx;

		AttributesImpl atts = new AttributesImpl();

		buildAttributes(format, atts);

		isaxout.startElement(s, atts);

		outputChild(isaxout, format);
		outputChildren(isaxout, format);

		isaxout.endElement(s);
	}

	/**
   * Builds the attributes of the format element
   *
   * @param p_Format - the Format
   * @param p_Attributes - the AttributesImpl instance to add attributes to
   */
	public void buildAttributes(Format p_Format, AttributesImpl p_Attributes)
  {
		String value;

		// Type, custom pattern, date format and time format are left out when null, so reading
		// them back leaves null. Numeric and boolean settings are always written, and
		// Integer.toString output parses directly, so those values come back unchanged without
		// passing through the "pt" rule.
		value = p_Format.getType();
		if (value != null) { p_Attributes.addAttribute("", "type", "type", "CDATA", value); }
		// value is reused as the attribute name here, so the local name and the qualified name
		// match.
		value = "min-integer-digits";
		p_Attributes.addAttribute("", value, value, "CDATA", Integer.toString(p_Format.getMinIntegerDigits()));
		value = "max-integer-digits";
		p_Attributes.addAttribute("", value, value, "CDATA", Integer.toString(p_Format.getMaxIntegerDigits()));
		value = "min-fraction-digits";
		p_Attributes.addAttribute("", value, value, "CDATA", Integer.toString(p_Format.getMinFractionDigits()));
		value = "max-fraction-digits";
		p_Attributes.addAttribute("", value, value, "CDATA", Integer.toString(p_Format.getMaxFractionDigits()));
		value = "grouping-used";
		p_Attributes.addAttribute("", value, value, "CDATA", p_Format.isGroupingUsed() ? "Yes" : "No");
		value = "grouping-size";
		p_Attributes.addAttribute("", value, value, "CDATA", Integer.toString(p_Format.getGroupingSize()));
		value = "decimal-separator-always-shown";
		p_Attributes.addAttribute("", value, value, "CDATA", p_Format.isDecimalSeparatorAlwaysShown() ? "Yes" : "No");
		value = p_Format.getCustomPattern();
		if (value != null) { p_Attributes.addAttribute("", "custom-pattern", "custom-pattern", "CDATA", value); }
		value = p_Format.getDateFormat();
		if (value != null) { p_Attributes.addAttribute("", "date-format", "date-format", "CDATA", value); }
		value = p_Format.getTimeFormat();
		if (value != null) { p_Attributes.addAttribute("", "time-format", "time-format", "CDATA", value); }
  }

  /**
   * This hook is empty here; a subclass can override it to write nested elements inside the format
   * element.
   */
  public void outputChild(ISAXOut p_SAXOut, Format p_Format) { }

  /**
   * Alternative way to output children
   */

  public void outputChildren(ISAXOut p_SAXOut, Format p_Format) { }
}
