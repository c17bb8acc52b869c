/*
 * Parses a page element into a Page. The opening tag only sets the name; each start of a
 * watermark, page-header, body, page-footer or annotation tag stores a fresh sub-parser in
 * m_Delegate, and the matching end tag takes that parser's object and attaches it to the page. A
 * watermark is parsed by another PageSAX under the tag "watermark", so it reads like a full page.
 * Every other tag goes to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class PageSAX extends LogicalModelElementSAX {

	public PageSAX() {
		this("page");
	}

	public PageSAX(String tag) {
		m_Tag = tag;
		setPage(new Page());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setPage(Page page) {
		m_Page = page;
		setLogicalModelElement(m_Page);
	}

	public Object getObject() {
		return m_Page;
	}

	protected void doStart(String uri, Attributes atts) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(atts);
			return;
		}
		// Each sub-parser is built with the same tag name it is matched on, so its own first start
		// tag is read as its attributes.
		if (uri.equals("watermark")) {
			m_Delegate = new PageSAX("watermark");
			return;
		}
		if (uri.equals("page-header")) {
			m_Delegate = new PageHeaderSAX("page-header");
			return;
		}
		if (uri.equals("body")) {
			m_Delegate = new BodySAX("body");
			return;
		}
		if (uri.equals("page-footer")) {
			m_Delegate = new PageFooterSAX("page-footer");
			return;
		}
		if (uri.equals("annotation")) {
			m_Delegate = new AnnotationSAX("annotation");
			return;
		}
		super.doStart(uri, atts);
	}

	protected void initAttributes(Attributes atts) {
		// A missing name attribute gives null, which leaves the name unset, so PageSAXOut will
		// then omit it.
		m_Page.setName(atts.getValue("name"));
		super.initAttributes(atts);
	}

	protected void doEnd(String uri) {
		// Parts are set, not added, so a second watermark, header, body or footer tag replaces the
		// first.
		if (uri.equals("watermark")) {
			m_Page.setWatermark((Page) m_Delegate.getObject());
			return;
		}
		if (uri.equals("page-header")) {
			m_Page.setPageHeader((PageHeader) m_Delegate.getObject());
			return;
		}
		if (uri.equals("body")) {
			m_Page.setBody((Body) m_Delegate.getObject());
			return;
		}
		if (uri.equals("page-footer")) {
			m_Page.setPageFooter((PageFooter) m_Delegate.getObject());
			return;
		}
		// Each annotation is appended as its end tag arrives, so the list keeps document order.
		if (uri.equals("annotation")) {
			Annotation obj = (Annotation) m_Delegate.getObject();
			m_Page.addAnnotation(obj);
			return;
		}
		super.doEnd(uri);
	}

	/* Property */
	protected Page m_Page;
	private String m_Tag;
}
