/*
 * Builds a TableHeader from SAX events: the constructor creates the header and registers it as the
 * section being filled, and tags other than this element's first opening tag go to
 * TableSectionSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TableHeaderSAX extends TableSectionSAX {
	protected TableHeader m_TableHeader;
	private String m_Tag;

public TableHeaderSAX() {
		this("table-header");
	} 

	public TableHeaderSAX(String tag) {
		m_Tag = tag;
		setTableHeader(new TableHeader());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setTableHeader(TableHeader header) {
		m_TableHeader = header;
		setTableSection(m_TableHeader);	
	}
	
	public Object getObject() {
		return m_TableHeader;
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
