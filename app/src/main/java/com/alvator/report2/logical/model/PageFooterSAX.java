/*
 * Builds a PageFooter during SAX parsing. The constructor creates the bean and registers it as the
 * holder being filled, the first start tag matching the stored tag name is used only for
 * attributes, and every later event goes to the holder parser.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class PageFooterSAX extends LogicalElementHolderSAX {

	public PageFooterSAX() {
		this("page-footer");
	}

	public PageFooterSAX(String tag) {
		m_Tag = tag;
		setPageFooter(new PageFooter());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setPageFooter(PageFooter pageFooter) {
		m_PageFooter = pageFooter;
		setLogicalElementHolder(m_PageFooter);
	}

	public Object getObject() {
		return m_PageFooter;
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
	protected PageFooter m_PageFooter;
	private String m_Tag;
}
