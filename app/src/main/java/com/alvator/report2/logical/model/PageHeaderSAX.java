/*
 * Builds a PageHeader during SAX parsing. The constructor creates the bean and registers it as the
 * holder being filled, the first start tag matching the stored tag name is used only for
 * attributes, and every later event goes to the holder parser.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class PageHeaderSAX extends LogicalElementHolderSAX {

	public PageHeaderSAX() {
		this("page-header");
	}

	public PageHeaderSAX(String tag) {
		m_Tag = tag;
		setPageHeader(new PageHeader());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setPageHeader(PageHeader pageHeader) {
		m_PageHeader = pageHeader;
		setLogicalElementHolder(m_PageHeader);
	}

	public Object getObject() {
		return m_PageHeader;
	}

	/**
	 * Once attributes are initialized, a nested tag with the same name is no longer caught here
	 * and passes to the superclass.
	 */
	protected void doStart(String uri, Attributes atts) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(atts);
			return;
		}
		super.doStart(uri, atts);
	}

	protected void initAttributes(Attributes atts) {
		super.initAttributes(atts);
	}

	protected void doEnd(String uri) {
		super.doEnd(uri);
	}

	/* Property */
	protected PageHeader m_PageHeader;
	private String m_Tag;
}
