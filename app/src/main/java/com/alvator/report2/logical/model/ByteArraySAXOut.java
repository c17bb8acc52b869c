/*
 * Writes a ByteArray bean as a SAX element whose content is its text. Before writing, any raw
 * bytes are re-encoded into the bean's own text, so output changes the bean. Then come the
 * attributes, the base-class child output and the text, all inside one element named either by the
 * bean's tag or by the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.arch.ByteUtil;
import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ByteArraySAXOut extends LogicalModelElementSAXOut {

	public String getTagName() {
		return "bytes";
	}
	public void output(ISAXOut out, IBean bean) {
		ByteArray b = (ByteArray) bean;
		// Re-encodes from the raw bytes when they are present, overwriting any stored text. If encoding fails,
		// the error is logged and an empty text is written.
		try {
			if (b.getRawBytes() != null) b.setText(ByteUtil.encodeBase64(b.getRawBytes()));
		} catch (Exception ex) {
			out.getLog().error("ByteArray pre-output unable to encode bytes");
			b.setText("");
		}  

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(bean.getTagName(), attrs);

		outputChild(out, b);
		outputChildren(out, b);

		// The text is written after any child output, so child elements come before the
		// characters.
		out.characters(b.getText());
		
		out.endElement(bean.getTagName());
	}
	/**
	 * Same steps as the one-argument form, except that the caller supplies the element name.
	 */
	public void output(ISAXOut out, IBean bean, String name) {
		ByteArray b = (ByteArray) bean;
		try {
			if (b.getRawBytes() != null) b.setText(ByteUtil.encodeBase64(b.getRawBytes()));
		} catch (Exception ex) {
			out.getLog().error("ByteArray pre-output unable to encode bytes");
			b.setText("");
		}

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(name, attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.characters(b.getText()); 
		
		out.endElement(name);
	}
	public void buildAttributes(ByteArray b, AttributesImpl attrs) {
		// Marks the element's whitespace as significant through xml:space="preserve", so readers
		// of the output keep the text exactly as written. This is added before the base-class
		// attributes.
		attrs.addAttribute(
			"http://www.w3.org/XML/1998/namespace",
			"space",
			"xml:space",
			"CDATA",
			"preserve");
		super.buildAttributes(b, attrs);
	}
	public void outputChild(ISAXOut out, ByteArray b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, ByteArray b) {
		super.outputChildren(out, b);
	}
}
