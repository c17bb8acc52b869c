/*
 * Builds a CategoryType from SAX events, sharing one bean with the ChartTypeSAX base so inherited
 * attributes and children land on the same object. Each known child tag gets its own parser in
 * m_Delegate, and the matching closing tag moves that parser's result onto the bean; other tags go
 * to the base class.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class CategoryTypeSAX extends ChartTypeSAX {
	protected CategoryType	m_CategoryType;
	private String			m_Tag;

	public CategoryTypeSAX() {
		this("category");
	}

	public CategoryTypeSAX(String tag) {
		m_Tag = tag;
		setCategoryType(new CategoryType());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setCategoryType(CategoryType categoryType) {
		m_CategoryType = categoryType;
		setChartType(categoryType);
	}

	public Object getObject() {
		return m_CategoryType;
	}

	protected void doStart(String qName, Attributes atts) {
		// Attributes are read only from this parser's own tag, and only while the flag is unset.
		if (!m_AttributesInitialized && qName.equals(m_Tag))
			initAttributes(atts);
		else if (qName.equals("group-on-source"))
			m_Delegate = new ControlSourceSAX("group-on-source");
		else if (qName.equals("key-source"))
			m_Delegate = new ControlSourceSAX("key-source");
		else if (qName.equals("value-sources"))
			m_Delegate = new ControlSourceListSAX("value-sources");
		else if (qName.equals("category-ui"))
			m_Delegate = new CategoryUiSAX("category-ui");
		else if (qName.equals("interval-marker"))
			m_Delegate = new IntervalMarkerSAX("interval-marker");
		else
			super.doStart(qName, atts);
	}

	protected void initAttributes(Attributes atts) {
		String v;
		v = atts.getValue("inverted");
		// A missing attribute leaves the field unchanged; any value other than exactly "Yes", such
		// as "yes", sets false.
		if (v != null)
			m_CategoryType.setInverted("Yes".equals(v));
		v = atts.getValue("retain-key-order");
		if (v != null)
			m_CategoryType.setRetainKeyOrder("Yes".equals(v));
		super.initAttributes(atts);
	}

	protected void doEnd(String qName) {
		if (qName.equals("group-on-source"))
			m_CategoryType.setGroupOnSource((ControlSource) m_Delegate.getObject());
		else if (qName.equals("key-source"))
			m_CategoryType.setKeySource((ControlSource) m_Delegate.getObject());
		else if (qName.equals("value-sources"))
			m_CategoryType.setValueSource((ControlSourceList) m_Delegate.getObject());
		else if (qName.equals("category-ui"))
			m_CategoryType.setCategoryUi((CategoryUi) m_Delegate.getObject());
		else if (qName.equals("interval-marker")) {
			// Interval markers are appended, so repeated elements build a list in document order;
			// the single-valued children above keep only the last one seen.
			IntervalMarker child = (IntervalMarker) m_Delegate.getObject();
			m_CategoryType.addIntervalMarker(child);
		}
		else super.doEnd(qName);
	}
}
