/*
 * Builds a TableBody from SAX parse callbacks, handing it to TableSectionSAX, which fills in the
 * shared section content. The element name defaults to "table-body" but can be given.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TableBodySAX extends TableSectionSAX  {

	protected TableBody m_TableBody;

	private String m_Tag;

	public TableBodySAX() {
		this("table-body");
	}

	public TableBodySAX(String tag) {
		m_Tag = tag;					
		setTableBody(new TableBody());
	}

	public String getTag() {
		return m_Tag;
	}
	
	protected void setTableBody(TableBody bean) {
		m_TableBody = bean;
		setTableSection(bean);
	}

	public Object getObject() {
		return m_TableBody;
	}

	protected void doStart(String qName, Attributes atts) {
		// Attributes are read only while the inherited m_AttributesInitialized flag is false and
		// the element is this handler's tag; every other element goes to TableSectionSAX.
		if (!m_AttributesInitialized && qName.equals(m_Tag)) {
			initAttributes(atts);
		}	else {
			super.doStart(qName, atts);
		}
	}

	protected void initAttributes(Attributes atts) {
		super.initAttributes(atts);
	}

	protected void doEnd(String qName)  {
		super.doEnd(qName);
	}
}
