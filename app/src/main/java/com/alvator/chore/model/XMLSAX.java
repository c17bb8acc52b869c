/*
 * Parses an xml element into an XML task. The first element named by the tag supplies the task's
 * attributes. A nested document element goes to a BaseDocumentSAX delegate, and at its end the
 * delegate's result becomes the task's Document. Everything else goes to TaskSAX.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Document;
import com.alvator.sax.delegates.BaseDocumentSAX;

import org.xml.sax.Attributes;

public class XMLSAX extends TaskSAX {
	private String m_Tag;
	protected XML m_XML;

	public XMLSAX() {
		this("xml");
	}

	public XMLSAX(String tag) {
		m_Tag = tag;
		setXML(new XML());
	}

	// public Methods
	public String getTag() {
		return m_Tag;
	}

	protected void setXML(XML XML) {
		m_XML = XML;
		// Registers the same object with TaskSAX, so inherited Task parsing fills the same bean.
		setTask(XML);
	}
	// public Methods

	public Object getObject() {
		return m_XML;
	}

	// BasicSAXDelegate Methods
	@Override
	protected void doStart(String localName, Attributes attrs) {
		// The tag check comes first, and only until attributes are initialized. After that a
		// repeated tag falls through to TaskSAX, while a document element always starts a new
		// delegate.
		if ((!m_AttributesInitialized) && (localName.equals(m_Tag)))
			initAttributes(attrs);
		else if (localName.equals("document"))
			m_Delegate = new BaseDocumentSAX();
		else
			super.doStart(localName, attrs);
	}

	@Override
	protected void initAttributes(Attributes attrs) {
		super.initAttributes(attrs);
	}

	@Override
	protected void doEnd(String localName) {
		// The cast assumes the delegate created for the document start is still current when its
		// end arrives.
		if (localName.equals("document"))
			m_XML.setDocument((Document) m_Delegate.getObject());
		else
			super.doEnd(localName);
	}
}
