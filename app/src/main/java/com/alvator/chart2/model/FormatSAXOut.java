/*
 * Writes a Format as one element whose attribute names and "Yes"/"No" flags are those FormatSAX
 * reads. Both output methods build the attributes, open the element, run the child hooks and close
 * it, using either the bean's own tag name or a name from the caller. buildAttributes and the two
 * hooks each handle this class first and then call AbstractFormatSAXOut for the inherited part.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class FormatSAXOut extends AbstractFormatSAXOut
{
    public String getTagName()
    {
        return "format";
    }

    public void output(ISAXOut output, IBean bean)
    {
        // The cast throws ClassCastException when the bean is not a Format.
        Format             format  = (Format)bean;
        AttributesImpl    atts  = new AttributesImpl();;

        buildAttributes(format, atts);
        output.startElement(bean.getTagName(), atts);
        outputChild(output, format);
        outputChildren(output, format);
        output.endElement(bean.getTagName());
    }

    public void output(ISAXOut output, IBean bean, String name)
    {
        Format             format  = (Format)bean;
        AttributesImpl    atts  = new AttributesImpl();

        buildAttributes(format, atts);
        output.startElement(name, atts);
        outputChild(output, format);
        outputChildren(output, format);
        output.endElement(name);
    }

    public void buildAttributes(Format format, AttributesImpl atts)
    {
	{
	    // Locale.toString gives forms such as "en_US"; a null locale leaves the attribute out.
	    Locale  val  = format.getLocale();

	    if (val != null)
		atts.addAttribute("", "locale", "locale", "CDATA", val.toString());
	}
	// The digit counts, the grouping size and both flags are written on every call, so a default
	// Format still produces all seven of these attributes.
	atts.addAttribute("", "min-integer-digits", "min-integer-digits", "CDATA",
			  Integer.toString(format.getMinIntegerDigits()));
	atts.addAttribute("", "max-integer-digits", "max-integer-digits", "CDATA",
			  Integer.toString(format.getMaxIntegerDigits()));
	atts.addAttribute("", "min-fraction-digits", "min-fraction-digits", "CDATA",
			  Integer.toString(format.getMinFractionDigits()));
	atts.addAttribute("", "max-fraction-digits", "max-fraction-digits", "CDATA",
			  Integer.toString(format.getMaxFractionDigits()));
	atts.addAttribute("", "grouping-used", "grouping-used", "CDATA", 
			  format.isGroupingUsed() ? "Yes" : "No");
	atts.addAttribute("", "grouping-size", "grouping-size", "CDATA", 
			  Integer.toString(format.getGroupingSize()));
	atts.addAttribute("", "decimal-separator-always-shown", 
			  "decimal-separator-always-shown", "CDATA", 
			  format.isDecimalSeparatorAlwaysShown() ? "Yes" : "No");
	{
	    // These optional strings are written only when non-null; FormatSAX sets them even from
	    // absent attributes, so one missing on input is also missing on output.
	    String  val  = format.getCustomPattern();

	    if (val != null)
		atts.addAttribute("", "custom-pattern", "custom-pattern", "CDATA", val);
	}
	{
	    String  val  = format.getDateFormat();

	    if (val != null)
		atts.addAttribute("", "date-format", "date-format", "CDATA", val);
	}
	{
	    String  val  = format.getTimeFormat();

	    if (val != null)
		atts.addAttribute("", "time-format", "time-format", "CDATA", val);
	}

	// The inherited attributes are appended to the same list after this class's own.
	super.buildAttributes(format, atts);
    }

    public void outputChild(ISAXOut output, Format format)
    {
	super.outputChild(output, format);
    }

    public void outputChildren(ISAXOut output, Format format)
    {
	super.outputChildren(output, format);
    }
}
