/*
 * Writes an XML task as an xml element. TaskSAXOut supplies the attributes and the Task's
 * children, then outputChild appends the Document under a document element, the form XMLSAX reads
 * back.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class XMLSAXOut extends TaskSAXOut {
	public String getTagName() {
		return "xml";
	}

	/**
	 * The element name comes from the bean, which for XML is always "xml".
	 */
	public void output(ISAXOut out, IBean obj) {
		XML xmlNode = (XML) obj;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(xmlNode, attrs);
		out.startElement(obj.getTagName(), attrs);

		outputChild(out, xmlNode);
		outputChildren(out, xmlNode);
		out.endElement(obj.getTagName());
	}

	/**
	 * The caller picks the element name; the body matches the single-argument form.
	 */
	public void output(ISAXOut out, IBean tag, String tagName) {
		XML xmlNode = (XML) tag;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(xmlNode, attrs);
		out.startElement(tagName, attrs);

		outputChild(out, xmlNode);
		outputChildren(out, xmlNode);
		out.endElement(tagName);
	}

	public void buildAttributes(XML xmlNode, AttributesImpl attrs) {
		super.buildAttributes(xmlNode, attrs);
	}

	public void outputChild(ISAXOut out, XML xmlNode) {
		super.outputChild(out, xmlNode);

		// Written after the Task's own children, so XMLSAX meets the document element last.
		out.output(xmlNode.getDocument(), "document");
	}

	public void outputChildren(ISAXOut out, XML xmlNode) {
		super.outputChildren(out, xmlNode);
	}
}
