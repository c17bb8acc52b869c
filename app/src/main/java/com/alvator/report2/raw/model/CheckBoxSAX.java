/*
 * Builds a CheckBox from SAX events: the element's own tag supplies the alignment attributes once,
 * and each of the three child tags is handed to a fresh ControlSourceSAX delegate whose result is
 * stored on the matching end tag. All other tags are passed to the raw element handler.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CheckBoxSAX extends RawElementSAX {

	protected CheckBox m_CheckBox;
	private String m_Tag;

	public CheckBoxSAX() {
		// The default tag matches CheckBox.getTagName.
		this("checkbox");
	}

	public CheckBoxSAX(String tag) {
		m_Tag = tag;
		setCheckBox(new CheckBox());
	}
	
	public String getTag() { return m_Tag; }

	protected void setCheckBox(CheckBox forward) {
		m_CheckBox = forward;
		setRawElement(forward);
	}

	public Object getObject() {
		return m_CheckBox;
	}

	protected void doStart(String uri, Attributes attributes) {
		// Attributes are read only on the first matching tag; a repeated tag of that name falls
		// through to the superclass.
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(attributes);
		}
		else if (uri.equals("on-image")) {
			m_Delegate = new ControlSourceSAX("on-image");
		}
		else if (uri.equals("off-image")) {
			m_Delegate = new ControlSourceSAX("off-image");
		}
		else if (uri.equals("control-source")) {
			m_Delegate = new ControlSourceSAX("control-source");
		}
		else
			super.doStart(uri, attributes);
	}

	protected void initAttributes(Attributes attributes) {
		// A missing attribute yields null, which leaves the alignment unset so the getter falls
		// back to style defaults.
		m_CheckBox.setHorizontalAlign(attributes.getValue("horizontal-align"));
		m_CheckBox.setVerticalAlign(attributes.getValue("vertical-align"));
		super.initAttributes(attributes);
	}

	protected void doEnd(String uri) {
		if (uri.equals("on-image")) {
			// setOnImage also clears the cached image and load flag.
			m_CheckBox.setOnImage((ControlSource) m_Delegate.getObject());
		}
		else if (uri.equals("off-image")) {
			m_CheckBox.setOffImage((ControlSource) m_Delegate.getObject());
		}
		else if (uri.equals("control-source")) {
			m_CheckBox.setControlSource((ControlSource) m_Delegate.getObject());
		}
		else
			super.doEnd(uri);
	}
}
