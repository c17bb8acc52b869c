/*
 * Writes a Parameter as one element whose attributes hold the key and the enabled flag and whose
 * text is the parameter's value. The text is written after both child hooks, which write nothing
 * here, and just before the end tag.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ParameterSAXOut implements IBeanSAXOut {

	public String getTagName() {
		return "param";
	}

	public void output(ISAXOut out, IBean bean) {
		Parameter obj = (Parameter) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);

		out.startElement(bean.getTagName(), att);

		outputChild(out, obj);

		outputChildren(out, obj);

		out.characters(obj.getText());
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag) {
		Parameter obj = (Parameter) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);
		out.startElement(tag, att);
		outputChild(out, obj);

		outputChildren(out, obj);

		out.characters(obj.getText());
		out.endElement(tag);
	}

	public void buildAttributes(Parameter obj, AttributesImpl att) {
		String ns = "http://www.w3.org/XML/1998/namespace";

		// Always marks the element xml:space preserve, so readers that honor it keep the
		// whitespace in the value as written.
		att.addAttribute(ns, "space", "xml:space", "CDATA", "preserve");
		String tmp;
		tmp = obj.getKey();
		if (tmp != null)
			att.addAttribute("", "key", "key", "CDATA", tmp);
		Boolean val = obj.isEnabled();
		// A null flag writes no attribute, which ParameterSAX reads back as null.
		if (val != null)
			att.addAttribute("", "enabled", "enabled", "CDATA", val.booleanValue() ? "Yes" : "No");
	}

	public void outputChild(ISAXOut out, Parameter obj) {
	}

	public void outputChildren(ISAXOut out, Parameter obj) {
	}
}
