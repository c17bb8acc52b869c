/*
 * Builds a ByteArray from parser events. The first matching opening tag sets its attributes, and
 * character data that arrives while no child delegate is active is appended to its text.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ByteArraySAX extends LogicalModelElementSAX {
	public ByteArraySAX() {
		this("bytes");
	}
	public ByteArraySAX(String tag) {
		m_Tag = tag;
		setByteArray(new ByteArray());
	}
	public String getTag() {
		return m_Tag;
	}
	protected void setByteArray(ByteArray b) {
		m_ByteArray = b;
		setLogicalModelElement(m_ByteArray);
	}
	public Object getObject() {
		return m_ByteArray;
	}
	/**
	 * A parser may split one text node into several callbacks, so each piece is appended. While a
	 * child delegate is active, the characters go to the delegate instead.
	 */
	public void characters(char ch[], int start, int length)
	throws SAXException {
		if (m_Delegate != null) {
			m_Delegate.characters(ch, start, length);
		} else {
			String s = new String(ch, start, length);
			m_ByteArray.addText(s);
		}
	}	
	protected void doStart(String label, Attributes attrs) {
		// Only the first start tag with this handler's tag sets attributes; a later one of the
		// same name falls through to the base class.
		if (!m_AttributesInitialized && label.equals(m_Tag)) {
			initAttributes(attrs);
		} else {
			super.doStart(label, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		super.initAttributes(attrs);
	}
	protected void doEnd(String label) {
		super.doEnd(label);
	}
	protected ByteArray m_ByteArray;
	private String m_Tag;  
}
