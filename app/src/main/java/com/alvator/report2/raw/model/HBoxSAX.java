/*
 * Parses an hbox element into a new HBox. Its only own step is to send the first start of its tag
 * to initAttributes, which, like every other event here, defers to BoxSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class HBoxSAX extends BoxSAX {
	public HBoxSAX() {
		this("hbox");
	}
	public HBoxSAX(String tag) {
		m_Tag = tag;
		setHBox(new HBox());
	}
	/** The XML tag. */
	private String m_Tag;

	public String getTag() {
		return m_Tag;
	}
	/** The thing being parsed. */
	protected HBox m_HBox;

	/** Set method. */
	protected void setHBox(HBox b) {
		m_HBox = b;
		// Hands the same object to BoxSAX, so the inherited parsing fills this HBox.
		setBox(b);
	}
	public Object getObject() {
		return m_HBox;
	}
	protected void doStart(String tag, Attributes attrs) {
		if (!m_AttributesInitialized && tag.equals(m_Tag)) {
			initAttributes(attrs);
		}
		else {
			super.doStart(tag, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag) {
		super.doEnd(tag);
	}
}
