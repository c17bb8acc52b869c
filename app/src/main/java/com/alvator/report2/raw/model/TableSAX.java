/*
 * Builds a Table from SAX events. The table's own opening tag sets its attributes. A table-header,
 * table-body or table-footer start tag installs a fresh section parser as m_Delegate, and the
 * matching end tag attaches the object that delegate built to the table. Other tags go to
 * RawElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TableSAX extends RawElementSAX {
	protected Table m_Table;
	private String m_Tag;

	public TableSAX() {
		this("table");
	} 

	public TableSAX(String tag) {
		m_Tag = tag;
		setTable(new Table());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setTable(Table table) {
		m_Table = table;
		setRawElement(m_Table);	
	}
	
	public Object getObject() {
		return m_Table;
	}

	protected void doStart(String name, Attributes attrs) {
		if (!m_AttributesInitialized && name.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (name.equals("table-header")) {
			m_Delegate = new TableHeaderSAX("table-header"); 
		} else if (name.equals("table-body")) {
			m_Delegate = new TableBodySAX("table-body"); 
		} else if (name.equals("table-footer")) {
			m_Delegate = new TableFooterSAX("table-footer"); 
		} else {
			super.doStart(name, attrs);
		}
	}

	protected void initAttributes(Attributes atts) {
		// Only the exact value "Yes" gives TRUE; any other present value, such as "yes" or "No",
		// gives FALSE, and an absent attribute leaves the setting alone.
		String s = atts.getValue("display-table");
		if (s != null) {
			m_Table.setShowEmptyTable("Yes".equals(s) ? Boolean.TRUE : Boolean.FALSE);
		}
		s = atts.getValue("keep-together");
		if (s != null) {	
			m_Table.setKeepTogether("Yes".equals(s) ? Boolean.TRUE : Boolean.FALSE);
		}
		// Unlike the two flags, cache and datarange are set even when absent, in which case
		// getValue returns null.
		m_Table.setCache(atts.getValue("cache"));
		m_Table.setDataRange(atts.getValue("datarange"));
		super.initAttributes(atts);
	}

	protected void doEnd(String name) {
		if (name.equals("table-header")) {
			m_Table.setHeader((TableHeader) m_Delegate.getObject());
		} else if (name.equals("table-body")) {
			m_Table.setBody((TableBody) m_Delegate.getObject());
		} else if (name.equals("table-footer")) {
			m_Table.setFooter((TableFooter) m_Delegate.getObject());
		} else {
			super.doEnd(name);
		}
	}
}
