/*
 * Writes a logical model bean as a start tag with its attributes, then the child output, then the
 * end tag. The tag name comes from the bean or from the caller. Here the only attribute is Id and
 * both child hooks write nothing, so subclasses override buildAttributes, outputChild and
 * outputChildren to add their own parts.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LogicalModelElementSAXOut implements IBeanSAXOut 
{
    public String getTagName() {
        return "log";
    }

    public void output(ISAXOut out, IBean bean) {
	LogicalModelElement logElement = (LogicalModelElement)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logElement, attributes);
	out.startElement(bean.getTagName(), attributes);
	outputChild(out, logElement);
	outputChildren(out, logElement);
	out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tag) {
	LogicalModelElement logElement = (LogicalModelElement)bean;
	AttributesImpl attributes = new AttributesImpl();
	buildAttributes(logElement, attributes);
	out.startElement(tag, attributes);
	outputChild(out, logElement);
	outputChildren(out, logElement);
	out.endElement(tag);
    }

    /**
     * Id is added only when non-null, so a bean without one is written with no Id attribute.
     */
    public void buildAttributes(LogicalModelElement logElement, AttributesImpl attributes) {
	String s = logElement.getId();
	if (s != null) {
	    String name = "Id";
	    attributes.addAttribute("", name, name, "CDATA", s);
	}
    }

    /**
     * Empty hook: this class writes nothing between the start and end tags.
     */
    public void outputChild(ISAXOut out, LogicalModelElement logElement) {
    }

    public void outputChildren(ISAXOut out, LogicalModelElement logElement) {
    }
}
