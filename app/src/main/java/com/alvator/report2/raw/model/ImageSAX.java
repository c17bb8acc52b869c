/*
 * Builds an Image from SAX events. The first start tag matching the configured tag supplies the
 * image's attributes, and nested control-source and script elements are each handled by a delegate
 * parser whose result is attached when the element ends. All other elements go to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class ImageSAX extends RawElementSAX {
	public ImageSAX() {
		this("image");
	}

	public ImageSAX(String pTag) {
		m_Tag = pTag;
		// The target image exists from construction on, so getObject returns it even before any
		// event arrives.
		setImage(new Image());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setImage(Image image) {
		m_Image = image;
		setRawElement(image);
	}

	public Object getObject() {
		return m_Image;
	}

	protected void doStart(String pName,Attributes pAttributes) {
		// A matching tag is read as this image's own start only while its attributes have not yet
		// been initialized.
		if (!m_AttributesInitialized && pName.equals(m_Tag)) {
			initAttributes(pAttributes);
		}
		else if (pName.equals("control-source")) {
			m_Delegate = new ControlSourceSAX("control-source");
		}
		else if (pName.equals("script")) {
			m_Delegate = new ScriptSAX("script");
		}
		else {
			super.doStart(pName,pAttributes);
		}
	}

	protected void initAttributes(Attributes pAttributes) {
		m_Image.setURL(pAttributes.getValue("url"));
		m_Image.setURLDescription(pAttributes.getValue("url-description"));
		m_Image.setURLTarget(pAttributes.getValue("url-target"));
		m_Image.setSizeMode(pAttributes.getValue("size-mode"));
		m_Image.setHorizontalAlign(pAttributes.getValue("horizontal-align"));
		m_Image.setVerticalAlign(pAttributes.getValue("vertical-align"));
		super.initAttributes(pAttributes);
	}

	protected void doEnd(String pName) {
		if (pName.equals("control-source")) {
			// The delegate created at the matching start tag supplies the finished object.
			m_Image.setControlSource((ControlSource)m_Delegate.getObject());
		}
		else if (pName.equals("script")) {
			m_Image.setScript((Script)m_Delegate.getObject());
		}
		else {
			super.doEnd(pName);
		}
	}

	protected Image m_Image;
	private String m_Tag;
}
