/*
 * Writes an Image as SAX events. Before the attributes are built, output swaps the picture
 * reference for the key the output returns for it. When an image is loaded, output also stores
 * that image under the key, so the Picture attribute carries the key. The element then gets its
 * attributes, child and children content from LogicalElementSAXOut, and a closing tag.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX output formatter for the Image custom class.
 */
public class ImageSAXOut
		extends LogicalElementSAXOut {
	// Interface Members ================================================================
	@Override public String getTagName() { return "image"; }
	@Override public void output(ISAXOut out, IBean bean) {
		Image o;
		AttributesImpl attrs;
		String key;
		o = (Image)bean;
		key = out.getKey(o.getPicture());
		// This changes the bean itself: after output, getPicture returns the key, not the value it
		// held before.
		o.setPicture(key);
		// An image that is not yet loaded is not stored, and only the key is written.
		if (o.getImage() != null) out.setObject(key, o.getImage());
		attrs = new AttributesImpl();
		// buildAttributes must follow setPicture, or the Picture attribute would carry the old
		// reference.
		buildAttributes(o, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(bean.getTagName());
	}
	@Override public void output(ISAXOut out, IBean bean, String name) {
		Image o;
		AttributesImpl attrs;
		String key;
		o = (Image)bean;
		key = out.getKey(o.getPicture());
		o.setPicture(key);
		if (o.getImage() != null) out.setObject(key, o.getImage());
		attrs = new AttributesImpl();
		buildAttributes(o, attrs);
		out.startElement(name, attrs);
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(name);
	}
	// Public Members ===================================================================
	public void buildAttributes(Image o, AttributesImpl attrs) {
		// Each attribute is added only when non-null, in the same order Image.copyAttrs uses, and
		// the base attributes follow.
		String value, name;
		value = o.getPicture();
		if (value != null) {
			name = "Picture";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getPictureType();
		if (value != null) {
			name = "Picture_Type";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getSizeMode();
		if (value != null) {
			name = "Size_Mode";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getHorizontalAlign();
		if (value != null) {
			name = "horizontal-align";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getVerticalAlign();
		if (value != null) {
			name = "vertical-align";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getURL();
		if (value != null) {
			name = "URL";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getURLDescription();
		if (value != null) {
			name = "URL_Description";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		value = o.getURLTarget();
		if (value != null) {
			name = "URL_Target";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		super.buildAttributes(o, attrs);
	}
	public void outputChild(ISAXOut out, Image o) { super.outputChild(out, o); }
	public void outputChildren(ISAXOut out, Image o) { super.outputChildren(out, o); }
}
