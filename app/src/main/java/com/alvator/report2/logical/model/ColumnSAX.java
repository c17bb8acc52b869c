/*
 * Builds a Column from parser events. The column's own first start tag sets Width and SpaceAfter.
 * Each group-header, group-footer or detail child starts its own delegate handler, and when that
 * tag ends the delegate's finished object is appended as a body part, so the parts keep document
 * order.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class ColumnSAX extends LogicalModelElementSAX {
	public ColumnSAX() {
		this("column");
	}
	public ColumnSAX(String tag) {
		m_Tag = tag;
		setColumn(new Column());
	}
	public String getTag() {
		return m_Tag;
	}
	protected void setColumn(Column b) {
		m_Column = b;
		setLogicalModelElement(m_Column);
	}
	public Object getObject() {
		return m_Column;
	}
	protected void doStart(String label, Attributes attrs) {
		if (!m_AttributesInitialized && label.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (label.equals("group-header")) {
			m_Delegate = new GroupHeaderSAX("group-header");
		} else if (label.equals("group-footer")) {
			m_Delegate = new GroupFooterSAX("group-footer");
		} else if (label.equals("detail")) {
			m_Delegate = new DetailSAX("detail");
		} else {
			super.doStart(label, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		// A plain integer is stored as it is. A value like "12pt" fails the first parse and
		// becomes 12 * 20 = 240. "12px" leaves 0 with nothing logged, because it lacks the pt
		// suffix, while "abcpt" leaves 0 and is logged.
		String s = attrs.getValue("Width");
		if (s != null) {
			int width = 0;
			try {
				width = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				// values with a "pt" suffix are scaled by 20
				if (s.endsWith("pt")) {
					s = s.substring(0, s.length()-2).trim(); 
					try {
						width = Integer.parseInt(s);
						width *= 20;
					} catch (NumberFormatException ex2) {
						m_Log.error("Can't process Width : " + attrs.getValue("Width"));
					}
				} 
			}
			// An attribute that is present but cannot be parsed still sets the field, to 0.
			m_Column.setWidth(width);
		}

		s = attrs.getValue("SpaceAfter");
		if (s != null) {
			int spaceAfter = 0;
			try {
				spaceAfter = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				if (s.endsWith("pt")) { // values with a "pt" suffix are scaled by 20
					s = s.substring(0, s.length()-2).trim();
					try {
						spaceAfter = Integer.parseInt(s);
						spaceAfter *= 20;
					} catch (NumberFormatException ex2) {
						m_Log.error("Can't process SpaceAfter : " + attrs.getValue("SpaceAfter"));
					}
				}
			}
			m_Column.setSpaceAfter(spaceAfter);
		}
		// The base-class attributes are read after the column's own.
		super.initAttributes(attrs);
	}
	/**
	 * When a child tag closes, the delegate still holds that child's handler, so its object is the
	 * finished part.
	 */
	protected void doEnd(String label) {
		if (label.equals("group-header")) {
			GroupHeader bp = (GroupHeader) m_Delegate.getObject();
			m_Column.addBodyPart(bp);
		} else if (label.equals("group-footer")) {
			GroupFooter bp = (GroupFooter) m_Delegate.getObject();
			m_Column.addBodyPart(bp);
		} else if (label.equals("detail")) {
			Detail bp = (Detail) m_Delegate.getObject();
			m_Column.addBodyPart(bp);
		} else {
			super.doEnd(label);
		}
	}
	protected Column m_Column;
	private String m_Tag;  
}
