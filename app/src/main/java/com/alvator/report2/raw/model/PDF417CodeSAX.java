/*
 * Fills a new PDF417Code from the attributes of its own start tag and hands every other start and
 * end tag to BarcodeBasicSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class PDF417CodeSAX extends BarcodeBasicSAX {
	public PDF417CodeSAX() {
		this(PDF417CodeSAXOut.TAG);
	}

	public PDF417CodeSAX(String tag) {
		super();
		m_Tag = tag;
		setPDF417Code(new PDF417Code());
	}

	public String getTag() {
		return m_Tag;
	}

	private String m_Tag;

	protected void setPDF417Code(PDF417Code pDF417Code) {
		m_PDF417Code = pDF417Code;
		setBarcodeBasic(pDF417Code);
	}

	public Object getObject() {
		return m_PDF417Code;
	}

	protected void doStart(String tag, Attributes a) {
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(a);
		else
			super.doStart(tag, a);
	}

	protected void initAttributes(Attributes a) {
		String value;
		// Compaction becomes TRUE only for the exact string Yes; any other value, such as yes or
		// No, gives FALSE, and an absent attribute leaves it null. Compact mode and character set
		// are stored as given, null when absent.
		if ((value = a.getValue("compaction")) != null)
			m_PDF417Code.setCompaction("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
		m_PDF417Code.setCompactMode(a.getValue("compact-mode"));
		m_PDF417Code.setCharacterSet(a.getValue("character-set"));
		super.initAttributes(a);
	}

	protected void doEnd(String tag) {
		super.doEnd(tag);
	}

	protected PDF417Code m_PDF417Code;
}
