/*
 * Writes a LogicalElementHolder as SAX events: a start tag with its attributes, then the inherited
 * child output, then its held logical elements, then the end tag. The two output methods differ
 * only in whether the tag name comes from the bean or from the caller. Width is written as a plain
 * integer, so a holder read with Width="12pt" is written back as Width="240".
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LogicalElementHolderSAXOut extends SizableElementSAXOut 
{
    public String getTagName() {
        return "element-holder";
    }

    public void output(ISAXOut out, IBean bean) {
	LogicalElementHolder logicalElementHolder = (LogicalElementHolder)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logicalElementHolder, attributes);
	out.startElement(bean.getTagName(), attributes);
	outputChild(out, logicalElementHolder);
	outputChildren(out, logicalElementHolder);
	out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tag) {
	LogicalElementHolder logicalElementHolder = (LogicalElementHolder)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logicalElementHolder, attributes);
	out.startElement(tag, attributes);
	outputChild(out, logicalElementHolder);
	outputChildren(out, logicalElementHolder);
	out.endElement(tag);
    }

    /**
     * Back_Color and the three URL attributes are added only when non-null. Width is always
     * written, even when it is 0. The superclass's attributes are appended after these.
     */
    public void buildAttributes(LogicalElementHolder logicalElementHolder, AttributesImpl attributes) {
	String s = logicalElementHolder.getBackgroundColor();
	if (s != null) {
	    String attribute = "Back_Color";
	    attributes.addAttribute("", attribute, attribute, "CDATA", s);
	}
	String name = "Width";
	attributes.addAttribute("", name, name, "CDATA", Integer.toString(logicalElementHolder.getWidth()));
	s = logicalElementHolder.getURL();
	if (s != null) {
	    name = "URL";
	    attributes.addAttribute("", name, name, "CDATA", s);
	}
	s = logicalElementHolder.getURLDescription();
	if (s != null) {
	    name = "URL_Description";
	    attributes.addAttribute("", name, name, "CDATA", s);
	}
	s = logicalElementHolder.getURLTarget();
	if (s != null) {
	    name = "URL_Target";
	    attributes.addAttribute("", name, name, "CDATA", s);
	}
	super.buildAttributes(logicalElementHolder, attributes);
    }

    public void outputChild(ISAXOut out, LogicalElementHolder logicalElementHolder) {
	super.outputChild(out, logicalElementHolder);
    }

    public void outputChildren(ISAXOut out, LogicalElementHolder logicalElementHolder) {
	super.outputChildren(out, logicalElementHolder);
	// The held elements are passed to the writer as an iterator, after whatever the superclass
	// writes, so they follow any inherited child content.
	out.output(logicalElementHolder.getLogicalElementIterator());
    }
}
