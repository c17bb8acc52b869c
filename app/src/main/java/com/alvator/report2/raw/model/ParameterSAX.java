/*
 * Fills a Parameter from a param element during SAX parsing. The key and enabled flag come from
 * the attributes, and the value comes from the element's text.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public
class ParameterSAX extends BasicSAXDelegate {

	public ParameterSAX() {
		this("param");
	}

	public ParameterSAX(String tag) {
		m_Tag = tag;
		setParameter(new Parameter());
	}

	public String getTag() {
		return m_Tag;
	}

	public Object getObject() {
		return m_Parameter;
	}

	protected void setParameter(Parameter parameter) {
		m_Parameter = parameter;
	}

	/**
	 * Text goes to a nested delegate while one is active. Otherwise each chunk is appended, since
	 * the parser may deliver one text run in several calls.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (m_Delegate != null) {
			m_Delegate.characters(ch, start, length);
		} else {
			m_Parameter.addText(new String(ch, start, length));
		}
	}

	protected void doStart(String tag, Attributes ats) {
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(ats);
		else
			super.doStart(tag, ats);
	}

	protected void initAttributes(Attributes ats) {
		m_Parameter.setKey(ats.getValue("key"));
		String val = ats.getValue("enabled");
		// Only exactly "Yes" gives true; "yes" or any other value gives false, and a missing
		// attribute leaves the flag null.
		if (val != null) {
			m_Parameter.setEnabled("Yes".equals(val) ? Boolean.TRUE : Boolean.FALSE);
		}
		super.initAttributes(ats);
	}


	protected void doEnd(String tag) {
		super.doEnd(tag);
	}

	private String m_Tag;
	protected Parameter m_Parameter;
}
