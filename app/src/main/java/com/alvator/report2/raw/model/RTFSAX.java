/*
 * Builds an RTF from SAX events. The opening tag's attributes set show-as-image (only "Yes" means
 * true) and the image resolution. A nested control-source element is parsed by a ControlSourceSAX
 * delegate and attached when it ends, and other elements go to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class RTFSAX extends RawElementSAX {

	protected RTF m_RTF;
	private String m_Tag;

	public RTFSAX() {
		this("rtf");
	}

	/**
	 * The configurable tag lets the same parser read the element under another name.
	 */
	public RTFSAX(String tag) {
		m_Tag = tag;
		setRTF(new RTF());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setRTF(RTF table) {
		m_RTF = table;
		setRawElement(table);
	}

	public Object getObject() {
		return m_RTF;
	}

	protected void doStart(String name, Attributes attrs) {
		// Attributes are read only on the first start of the element's own tag.
		if (!m_AttributesInitialized && name.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (name.equals("control-source")) {
			m_Delegate = new ControlSourceSAX("control-source");
		} else {
			super.doStart(name, attrs);
		}
	}

	protected void initAttributes(Attributes attrs) {

		String showAsImage = attrs.getValue("show-as-image");
		if (showAsImage != null) {
			m_RTF.setShowAsImage("Yes".equals(showAsImage) ? Boolean.TRUE : Boolean.FALSE);
		}

		String imageResolution = attrs.getValue("image-resolution") ;
		if (imageResolution != null)
		    m_RTF.setImageResolution(Integer.valueOf(imageResolution));

		super.initAttributes(attrs);
	}

	protected void doEnd(String name) {
		if (name.equals("control-source")) {
			m_RTF.setControlSource((ControlSource) m_Delegate.getObject());
		} else {
			super.doEnd(name);
		}
	}

}
