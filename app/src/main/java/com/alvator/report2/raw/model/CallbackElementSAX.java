/*
 * Builds a CallbackElement from SAX events. The element's own start tag supplies its attributes,
 * while nested control-source, document and param tags are handed to delegate handlers; on the
 * matching end tag each delegate's result is attached to the element. Character data outside a
 * delegate is appended to the element's text, and every other tag goes to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Document;
import com.alvator.sax.delegates.BaseDocumentSAX;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX delegate for callback element.
 */
public class CallbackElementSAX extends RawElementSAX {

	/**
	 * Creates new CallbackElementSAX
	 */
	public CallbackElementSAX() {
		// Uses "callback", the tag name CallbackElement and CallbackElementSAXOut use.
		this("callback");
	}

	/**
	 * Creates new CallbackElementSAX using a different tag
	 *
	 * @param tag tag
	 */
	public CallbackElementSAX(String tag) {
		m_Tag = tag;
		setCallbackElement(new CallbackElement());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setCallbackElement(CallbackElement e) {
		this.m_CallbackElement = e;
		setRawElement(m_CallbackElement);
	}

	@Override
	public Object getObject() {
		return this.m_CallbackElement;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text inside a nested child goes to its delegate rather than to the callback's own text.
		if (m_Delegate != null) {
			m_Delegate.characters(ch, start, length);
		} else {
			m_CallbackElement.addText(new String(ch, start, length));
		}
	}

	@Override
	protected void doStart(String tag, Attributes attr) {
		// The own tag is treated as the element's start only while its attributes are still
		// uninitialized.
		if (!m_AttributesInitialized && tag.equals(m_Tag)) {
			initAttributes(attr);
		} else if (tag.equals("control-source")) {
			m_Delegate = new ControlSourceSAX("control-source");
		} else if (tag.equals("document")) {
			m_Delegate = new BaseDocumentSAX();
		} else if (tag.equals("param")) {
			m_Delegate = new ParameterSAX("param");
		} else {
			super.doStart(tag, attr);
		}
	}

	@Override
	protected void initAttributes(Attributes attr) {
		String showAsImage = attr.getValue("show-as-image");
		if (showAsImage != null) {
			// Only the exact string "Yes" gives true; "yes" or "true" give false.
			m_CallbackElement.setShowAsImage("Yes".equals( showAsImage) ? Boolean.TRUE : Boolean.FALSE);
		}
		String imageResolution = attr.getValue("image-resolution");
		if (imageResolution != null) {
			// A non-numeric value makes Integer.valueOf throw NumberFormatException; negative
			// values are clamped to 0 by the setter.
			m_CallbackElement.setImageResolution(Integer.valueOf(imageResolution));
		}
		String type = attr.getValue("type");
		// Called even when the attribute is absent, which leaves the type null.
		m_CallbackElement.setType(type);
		super.initAttributes(attr);
	}

	@Override
	protected void doEnd(String tag) {
		if (tag.equals("control-source")) {
			// The delegate created in doStart for this tag now holds the finished object.
			m_CallbackElement.setControlSource((ControlSource)m_Delegate.getObject());
		} else if (tag.equals("document")) {
			m_CallbackElement.setDocument((Document)m_Delegate.getObject());
		} else if (tag.equals("param")) {
			Parameter p = (Parameter)m_Delegate.getObject();
			m_CallbackElement.addParameter(p);
		} else {
			super.doEnd(tag);
		}
	}

	// Members

	protected CallbackElement m_CallbackElement;

	private String m_Tag;

}
