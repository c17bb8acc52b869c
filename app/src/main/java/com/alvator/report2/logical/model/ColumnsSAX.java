/*
 * Builds a Columns body part from parser events. Its own first start tag sets the base-class
 * attributes, and each column child is parsed by a new ColumnSAX delegate whose Column is appended
 * when that column tag ends.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class ColumnsSAX extends BodyPartSAX {
	public ColumnsSAX() {
		this("columns");
	}
	public ColumnsSAX(String tag) {
		m_Tag = tag;
		setColumns(new Columns());
	}
	public String getTag() {
		return m_Tag;
	}
	protected void setColumns(Columns b) {
		m_Columns = b;
		setBodyPart(m_Columns);
	}
	public Object getObject() {
		return m_Columns;
	}
	protected void doStart(String label, Attributes attrs) {
		if (!m_AttributesInitialized && label.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (label.equals("column")) {
			m_Delegate = new ColumnSAX("column");
		} else {
			super.doStart(label, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		super.initAttributes(attrs);
	}
	protected void doEnd(String label) {
		if (label.equals("column")) {
			Column column = (Column) m_Delegate.getObject();
			// Columns are added as they close, which keeps sibling columns in document order.
			m_Columns.addColumn(column);
		} else {
			super.doEnd(label);
		}
	}
	protected Columns m_Columns;
	private String m_Tag;  
}
