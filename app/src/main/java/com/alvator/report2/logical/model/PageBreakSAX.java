/*
 * Builds a PageBreak during SAX parsing. The constructor creates the bean and registers it with
 * the superclass, the first start tag that matches the stored tag name is used only to read
 * attributes, and all other start and end events go to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class PageBreakSAX extends LogicalElementSAX {

	public PageBreakSAX() {
		this("page-break");
	}

	public PageBreakSAX(String tag) {
		m_Tag = tag;
		setPageBreak(new PageBreak());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setPageBreak(PageBreak pageBreak) {
		m_PageBreak = pageBreak;
		setLogicalElement(m_PageBreak);
	}

	public Object getObject() {
		return m_PageBreak;
	}

	protected void doStart(String uri, Attributes atts) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(atts);
			return;
		}
		super.doStart(uri, atts);
	}

	protected void initAttributes(Attributes atts) {
		// If the attribute is absent the flag keeps its default of false; any value other than
		// exactly "Yes", such as "yes" or "true", sets it to false.
		String val = atts.getValue("Reset_Page_Count");
		if (val != null)
			m_PageBreak.setResetPageCount("Yes".equals(val));
		super.initAttributes(atts);
	}

	protected void doEnd(String uri) {
		super.doEnd(uri);
	}

	/* Property */
	protected PageBreak m_PageBreak;
	private String m_Tag;
}
