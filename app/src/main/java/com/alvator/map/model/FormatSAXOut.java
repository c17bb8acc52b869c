/*
 * Writes a Format bean as one empty SAX element whose attributes are the bean's properties. output
 * builds the attributes, opens the element, calls the two child hooks and closes the element; the
 * two overloads differ only in whether the tag comes from the bean or from the caller. Attribute
 * names and the "Yes"/"No" booleans match what FormatSAX reads back, and buildAttributes skips
 * null strings in the same way Format.copyAttrs does.
 */
package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implements IBeanSAXOut for Format and reports the same "format" tag name that Format.getTagName
 * returns.
 */
public class FormatSAXOut
    implements  IBeanSAXOut
{
    /** Getter... */
    public String getTagName() {
        return "format";
    }
    
    /** Output the object using the bean's own tag name. */
    public void output( ISAXOut writer, IBean obj) {
        // The cast throws ClassCastException if a bean other than a Format is passed.
        Format toOutput = (Format) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(toOutput, attrs);
        // The element name comes from the bean, so a Format subclass that overrides getTagName is
        // written under its own tag.
        writer.startElement(obj.getTagName(), attrs);
        // Both hooks are empty for Format, so the element has neither text nor child elements.
        outputChild(writer, toOutput);
        outputChildren(writer, toOutput);
        writer.endElement(obj.getTagName());
    }

    /** Output the object using a tag. */
    public void output( ISAXOut writer, IBean obj, String tag) {
        Format toOutput = (Format) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(toOutput, attrs);
        writer.startElement(tag, attrs);
        outputChild(writer, toOutput);
        outputChildren(writer, toOutput);
        writer.endElement(tag);
    }

    /** Build attributes for the bean */
    public void buildAttributes( Format toOutput, AttributesImpl attrs) {
        // Attributes are added in a fixed order: type, the four digit limits, grouping-used,
        // grouping-size, decimal-separator-always-shown, then the three pattern strings.
        String val = toOutput.getType();
        if (val != null) {
            String tag = "type";
            // Each attribute has an empty namespace URI, the same local and qualified name, and
            // the "CDATA" type.
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
        // Integer properties are always written; a value of 0 is written as "0".
        String tag = "min-integer-digits";
        attrs.addAttribute("", tag, tag, "CDATA", Integer.toString(toOutput.getMinIntegerDigits()));
        tag = "max-integer-digits";
        attrs.addAttribute("", tag, tag, "CDATA", Integer.toString(toOutput.getMaxIntegerDigits()));
        tag = "min-fraction-digits";
        attrs.addAttribute("", tag, tag, "CDATA", Integer.toString(toOutput.getMinFractionDigits()));
        tag = "max-fraction-digits";
        attrs.addAttribute("", tag, tag, "CDATA", Integer.toString(toOutput.getMaxFractionDigits()));
        tag = "grouping-used";
        // Writes "Yes" or "No", the only spelling FormatSAX reads as true or false, so a round
        // trip keeps the flag.
        attrs.addAttribute("", tag, tag, "CDATA", (toOutput.isGroupingUsed()) ? "Yes":"No");
        tag = "grouping-size";
        attrs.addAttribute("", tag, tag, "CDATA", Integer.toString(toOutput.getGroupingSize()));
        tag = "decimal-separator-always-shown";
        attrs.addAttribute("", tag, tag, "CDATA", (toOutput.isDecimalSeparatorAlwaysShown()) ? "Yes":"No");
        val = toOutput.getCustomPattern();
        if (val != null) {
            tag = "custom-pattern";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
        val = toOutput.getDateFormat();
        if (val != null) {
            tag = "date-format";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
        val = toOutput.getTimeFormat();
        if (val != null) {
            tag = "time-format";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
    }

    /** Output the object's content. Generally, you use writer.output(Object) for each bean you need to output. */
    public void outputChild( ISAXOut writer, Format toOutput) {
    }
    
    /** Output the object's list content. Generally, you use writer.output(Object) for each bean you need to output. */
    public void outputChildren( ISAXOut writer, Format toOutput) {
    }
}
