/*
 * Holds an image element of a report model: the picture reference, type, size mode, alignment and
 * link attributes as strings, plus an optional loaded java.awt.Image. copyAttrs writes the
 * non-null strings onto an element, and shallowCopy and deepCopy duplicate every field after the
 * base class copies its own. dispose releases the loaded image. The string attribute names match
 * those read by ImageSAX and written by ImageSAXOut.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Image.
 */
public class Image
		extends LogicalElement
		implements IBean {
	// Static Members ===================================================================
	/**
	 * Returns {@code true} if the parameter tag is hidden from SAX annotation, {@code false} otherwise. This class never hides anything and always
	 * returns {@code false}.
	 *
	 * @param  tag  XML tag that we need to determine if its hidden
	 *
	 * @return boolean flag indicating if <code>tag</code> is hidden or not.
	 */
	public static boolean isHidden(String tag) {
		return false;
	}
	// Interface Members ================================================================
	@Override public String getTagName() { return "image"; }
	// Overriding public Members ========================================================
	@Override public void loaded() { super.loaded(); }
	/**
	 * flush frees the resources held by the loaded image, and clearing the field makes repeated
	 * calls do nothing.
	 */
	@Override public void dispose() {
		if (m_Image != null) {
			m_Image.flush();
			m_Image = null;
		}
	}
	/**
	 * Null fields produce no attribute rather than an empty one, and the base class's attributes
	 * follow the image's own.
	 */
	@Override public void copyAttrs(Element element) {
		if (m_Picture != null) element.setAttribute("Picture", m_Picture);
		if (m_PictureType != null) element.setAttribute("Picture_Type", m_PictureType);
		if (m_SizeMode != null) element.setAttribute("Size_Mode", m_SizeMode);
		if (m_HorizontalAlign != null) element.setAttribute("horizontal-align", m_HorizontalAlign);
		if (m_VerticalAlign != null) element.setAttribute("vertical-align", m_VerticalAlign);
		if (m_URL != null) element.setAttribute("URL", m_URL);
		if (m_URLDescription != null) element.setAttribute("URL_Description", m_URLDescription);
		if (m_URLTarget != null) element.setAttribute("URL_Target", m_URLTarget);
		super.copyAttrs(element);
	}
	@Override public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		Image o;
		o = (Image)super.shallowCopy();
		o.m_Picture = m_Picture;
		o.m_PictureType = m_PictureType;
		o.m_SizeMode = m_SizeMode;
		o.m_HorizontalAlign = m_HorizontalAlign;
		o.m_VerticalAlign = m_VerticalAlign;
		o.m_URL = m_URL;
		o.m_URLDescription = m_URLDescription;
		o.m_URLTarget = m_URLTarget;
		// The copy refers to the same java.awt.Image, so disposing either object flushes the image
		// the other still holds.
		o.m_Image = m_Image;
		return o;
	}
	// Public Members ===================================================================
	public String getPicture() { return m_Picture; }
	public void setPicture(String s) { m_Picture = s; }
	public String getPictureType() { return m_PictureType; }
	public void setPictureType(String s) { m_PictureType = s; }
	public String getSizeMode() { return m_SizeMode; }
	public void setSizeMode(String s) { m_SizeMode = s; }
	public String getHorizontalAlign() { return m_HorizontalAlign; }
	public void setHorizontalAlign(String s) { m_HorizontalAlign = s; }
	public String getVerticalAlign() { return m_VerticalAlign; }
	public void setVerticalAlign(String s) { m_VerticalAlign = s; }
	public String getURL() { return m_URL; }
	public void setURL(String s) { m_URL = s; }
	public String getURLDescription() { return m_URLDescription; }
	public void setURLDescription(String v) { m_URLDescription = v; }
	public String getURLTarget() { return m_URLTarget; }
	public void setURLTarget(String v) { m_URLTarget = v; }
	/**
	 * Returns null until an image is set, and again after dispose.
	 */
	public java.awt.Image getImage() { return m_Image; }
	public void setImage(java.awt.Image img) { m_Image = img; }
	/**
	 * Builds a fresh Image and fills it through copyInto, which runs the base copy first and then
	 * copies this class's fields.
	 */
	public Image deepCopy() {
		Image i;
		i = new Image();
		copyInto(i);
		return i;
	}
	protected void copyInto(Image i) {
		super.copyInto(i);
		i.m_Picture = m_Picture;
		i.m_PictureType = m_PictureType;
		i.m_SizeMode = m_SizeMode;
		i.m_HorizontalAlign = m_HorizontalAlign;
		i.m_VerticalAlign = m_VerticalAlign;
		i.m_URL = m_URL;
		i.m_URLDescription = m_URLDescription;
		i.m_URLTarget = m_URLTarget;
		// As in shallowCopy, the loaded image is shared, not duplicated.
		i.m_Image = m_Image;
	}
	// Protected Members ================================================================
	protected String m_Picture;
	protected String m_PictureType;
	protected String m_SizeMode;
	protected String m_HorizontalAlign;
	protected String m_VerticalAlign;
	protected String m_URL;
	protected String m_URLDescription;
	protected String m_URLTarget;
	/**
	 * The field is transient, so Java serialization skips it and a deserialized Image comes back
	 * with it null.
	 */
	protected transient java.awt.Image m_Image;
}
