/*
 * Builds an Image from an image element's SAX events. The constructor creates the image and hands
 * it to LogicalElementSAX. The element's first start event copies its eight string attributes, and
 * all other events go to the base handler. getObject returns the image.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

/**
 * SAX handler for Image custom class.
 */
public class ImageSAX
		extends LogicalElementSAX {
	// Public Constructors ==============================================================
	public ImageSAX() { this("image"); }
	/**
	 * The tag can name another element, and doStart compares incoming names with it.
	 */
	public ImageSAX(String tag) {
		m_Tag = tag;
		setImage(new Image());
	}
	// Public Members ===================================================================
	public String getTag() { return m_Tag; }
	// Overriding Protected Members ========================================================
	@Override public Object getObject() { return m_Image; }
	@Override protected void doStart(String name, Attributes attrs) {
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attrs);
		else
			super.doStart(name, attrs);
	}
	@Override protected void initAttributes(Attributes attrs) {
		// Each setter takes the raw value, so an absent attribute stores null; this mirrors
		// ImageSAXOut, which omits null fields.
		m_Image.setPicture(attrs.getValue("Picture"));
		m_Image.setPictureType(attrs.getValue("Picture_Type"));
		m_Image.setSizeMode(attrs.getValue("Size_Mode"));
		m_Image.setHorizontalAlign(attrs.getValue("horizontal-align"));
		m_Image.setVerticalAlign(attrs.getValue("vertical-align"));
		m_Image.setURL(attrs.getValue("URL"));
		m_Image.setURLDescription(attrs.getValue("URL_Description"));
		m_Image.setURLTarget(attrs.getValue("URL_Target"));
		// The base attributes are read after the image's own.
		super.initAttributes(attrs);
	}
	@Override protected void doEnd(String name) { super.doEnd(name); }
	// Protected Members ================================================================
	protected void setImage(Image o) {
		m_Image = o;
		setLogicalElement(o);
	}
	// Protected Members ================================================================
	protected Image m_Image;
	// Private Members ==================================================================
	private String m_Tag;
}
