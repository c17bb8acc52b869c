/*
 * Fills a new PageBreak from the attributes of its own start tag and leaves nested and end tags to
 * RawModelElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class PageBreakSAX extends RawModelElementSAX {
	public PageBreakSAX() {
		this(PageBreakSAXOut.TAG);
	}

	public PageBreakSAX(String tag) {
		super();
		m_Tag = tag;
		setPageBreak(new PageBreak());
	}

	public String getTag() {
		return m_Tag;
	}

	private String m_Tag;

	protected void setPageBreak(PageBreak pageBreak) {
		m_PageBreak = pageBreak;
		setRawModelElement(pageBreak);
	}

	public Object getObject() {
		return m_PageBreak;
	}

	protected void doStart(String tag, Attributes a) {
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(a);
		else
			super.doStart(tag, a);
	}

	protected void initAttributes(Attributes a) {
		m_PageBreak.setName(a.getValue("name"));
		String value;
		// Position must parse as a decimal integer or Integer.valueOf throws
		// NumberFormatException. Reset-page-count is TRUE only for the exact string Yes. An absent
		// name still goes through setName, where null stays unset.
		if ((value = a.getValue("position")) != null)
			m_PageBreak.setPosition(Integer.valueOf(value));
		if ((value = a.getValue("reset-page-count")) != null)
			m_PageBreak.setResetPageCount("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
		super.initAttributes(a);
	}

	protected void doEnd(String tag) {
		super.doEnd(tag);
	}

	protected PageBreak m_PageBreak;
}
