/*
 * Writes a CallbackElement as XML through ISAXOut. The start tag carries xml:space, the locally
 * set show-as-image and image-resolution values, the type, and the superclass's attributes; it is
 * followed by the control source and document, then the parameters, then the element's text.
 * Attribute and child tag names are the ones CallbackElementSAX reads back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import javax.xml.XMLConstants;

import org.xml.sax.helpers.AttributesImpl;

public class CallbackElementSAXOut extends RawElementSAXOut {

	@Override
	public String getTagName() {
		return "callback";
	}

	@Override
	public void output(ISAXOut out, IBean b) {
		CallbackElement e = (CallbackElement) b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(e, attrs);
		out.startElement(b.getTagName(), attrs);
		outputChild(out, e);
		outputChildren(out, e);
		// Text is written after all child elements, so it follows them inside the tag.
		out.characters(e.getText());
		out.endElement(b.getTagName());
	}

	@Override
	public void output(ISAXOut out, IBean b, String tagName) {
		CallbackElement e = (CallbackElement) b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(e, attrs);
		out.startElement(tagName, attrs);
		outputChild(out, e);
		outputChildren(out, e);
		out.characters(e.getText());
		out.endElement(tagName);
	}

	public void buildAttributes(CallbackElement e, AttributesImpl attrs) {
		// xml:space="preserve" keeps the text body's whitespace intact when it is read back.
		attrs.addAttribute(XMLConstants.XML_NS_URI, "space", "xml:space", "CDATA", "preserve");
		// Offset + 0 is the ShowAsImage slot; reading the local value means style defaults are not
		// written.
		int indexOffset = CallbackElement.getIndexOffset() + 1 - 1;
		String name = "show-as-image";
		Boolean showAsImage = (Boolean) e.getLocalPropertyValue(indexOffset);
		if (showAsImage != null) attrs.addAttribute("", name, name, "CDATA", showAsImage.booleanValue() ? "Yes" : "No");
		// Offset + 1 is the ImageResolution slot, again only when set locally.
		indexOffset = CallbackElement.getIndexOffset() + 2 - 1;
		name = "image-resolution";
		Integer imageResolution = (Integer) e.getLocalPropertyValue(indexOffset);
		if (imageResolution != null) attrs.addAttribute("", name, name, "CDATA", imageResolution.toString());
		name = "type";
		String type = e.getType();
		if (type != null) attrs.addAttribute("", name, name, "CDATA", type);
		super.buildAttributes(e, attrs);
	}

	// write out single child tags (control source and document)
	public void outputChild(ISAXOut out, CallbackElement e) {
		super.outputChild(out, e);
		// Offset + 2 is the ControlSource slot, written only if set locally.
		int indexOffset = CallbackElement.getIndexOffset() + 3 - 1;
		IBean child = (IBean) e.getLocalPropertyValue(indexOffset);
		if (child != null) out.output(child, "control-source");
		// The document is passed even when it is null.
		out.output(e.getDocument(), "document");
	}

	// write out the parameter tags
	public void outputChildren(ISAXOut out, CallbackElement e) {
		super.outputChildren(out, e);
		// Each parameter is written from the element's live parameter map.
		out.output(e.getParameterIterator());
	}

}
