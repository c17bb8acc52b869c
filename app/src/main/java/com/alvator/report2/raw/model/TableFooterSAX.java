/*
 * Builds a TableFooter from SAX events: the constructor creates the footer and registers it as the
 * section being filled, and tags other than this element's first opening tag go to
 * TableSectionSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TableFooterSAX extends TableSectionSAX {
	protected TableFooter m_TableFooter;
	private String m_Tag;

public TableFooterSAX() {
		this("table-footer");
	} 

	public TableFooterSAX(String tag) {
		m_Tag = tag;
		setTableFooter(new TableFooter());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setTableFooter(TableFooter footer) {
		m_TableFooter = footer;
		setTableSection(m_TableFooter);	
	}
	
	public Object getObject() {
		return m_TableFooter;
	}

protected void doStart(String name, Attributes attrs) {
		// While m_AttributesInitialized is false, a start tag named m_Tag is taken as this element
		// and only has its attributes read.
		if (!m_AttributesInitialized && name.equals(m_Tag)) {
			initAttributes(attrs);
		} else {
			super.doStart(name, attrs);
		}
	}

	protected void initAttributes(Attributes atts) {
		super.initAttributes(atts);
	}

	protected void doEnd(String name) {
		super.doEnd(name);
	}
}
