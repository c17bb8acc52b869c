/*
 * Writes a Stroke as one XML element with four attributes and no child content, the counterpart of
 * StrokeSAX. Both output overloads build the attributes, open the element, call the empty
 * outputChild and outputChildren, and close it. They differ only in where the element name comes
 * from. The class implements IBeanSAXOut directly, so no base attributes are added.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class StrokeSAXOut
implements IBeanSAXOut
{
	public String getTagName() {
		return "Stroke";
	}

	public void output(ISAXOut saxout, IBean bean) {
		Stroke stroke = (Stroke) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(stroke, attributes);
		saxout.startElement(bean.getTagName(), attributes);
		outputChild(saxout, stroke);
		outputChildren(saxout, stroke);
		saxout.endElement(bean.getTagName());
	}

	public void output(ISAXOut saxout, IBean bean, String elementName) {
		Stroke stroke = (Stroke) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(stroke, attributes);
		saxout.startElement(elementName, attributes);
		outputChild(saxout, stroke);
		outputChildren(saxout, stroke);
		saxout.endElement(elementName);
	}

	public void buildAttributes(Stroke stroke, AttributesImpl attributes) {
		String attrName;
		// All four values are written every time as plain numbers, never with a "pt" suffix. For
		// example, Float.toString(1.0F) gives "1.0", which StrokeSAX reads back with
		// Float.parseFloat.
		attrName = "width";
		String swWidth = Float.toString(stroke.getWidth());
		attributes.addAttribute("", attrName, attrName, "CDATA", swWidth);
		attrName = "cap";
		String swCap = Integer.toString(stroke.getCap());
		attributes.addAttribute("", attrName, attrName, "CDATA", swCap);
		attrName = "type";
		String swJoin = Integer.toString(stroke.getJoin());
		attributes.addAttribute("", attrName, attrName, "CDATA", swJoin);
		attrName = "miter-limit";
		String swMiterLimit = Float.toString(stroke.getMiterLimit());
		attributes.addAttribute("", attrName, attrName, "CDATA", swMiterLimit);
	}

	public void outputChild(ISAXOut saxout, Stroke stroke) {
	}

	public void outputChildren(ISAXOut saxout, Stroke stroke) {
	}
}
