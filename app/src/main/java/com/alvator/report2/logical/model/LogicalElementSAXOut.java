/*
 * Writes a LogicalElement as an element carrying Left, Top and Width in stored units, followed by
 * what the superclass adds. The tag name comes either from the bean or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LogicalElementSAXOut extends SizableElementSAXOut 
{
    public String getTagName() {
        return "element";
    }

    public void output(ISAXOut out, IBean bean) {
	LogicalElement logicalElement = (LogicalElement)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logicalElement, attributes);
	out.startElement(bean.getTagName(), attributes);
	outputChild(out, logicalElement);
	outputChildren(out, logicalElement);
	out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tag) {
	LogicalElement logicalElement = (LogicalElement)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logicalElement, attributes);
	out.startElement(tag, attributes);
	outputChild(out, logicalElement);
	outputChildren(out, logicalElement);
	out.endElement(tag);
    }

    /**
     * All three values are always written as plain integers, 0 included. Values read in points
     * come back as twentieths, e.g. Left="5pt" is written as Left="100".
     */
    public void buildAttributes(LogicalElement logicalElement, AttributesImpl attributes) {
	String name = "Left";
	attributes.addAttribute("", name, name, "CDATA", Integer.toString(logicalElement.getLeft()));
	name = "Top";
	attributes.addAttribute("", name, name, "CDATA", Integer.toString(logicalElement.getTop()));
	name = "Width";
	attributes.addAttribute("", name, name, "CDATA", Integer.toString(logicalElement.getWidth()));
	// Superclass attributes come after these, giving the order Left, Top, Width, then the
	// inherited ones.
	super.buildAttributes(logicalElement, attributes);
    }

    public void outputChild(ISAXOut out, LogicalElement logicalElement) {
	super.outputChild(out, logicalElement);
    }

    public void outputChildren(ISAXOut out, LogicalElement logicalElement) {
 	super.outputChildren(out, logicalElement);
    }
}
