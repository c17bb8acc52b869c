/*
 * Parses a scatter-3d element into a Scatter3dType created in the constructor and shared with the
 * base ChartTypeSAX through setChartType. The element's own first start tag reads the two
 * retain-order attributes. The start tags key-source, x-source, y-source, z-source and
 * category-3d-ui each install a new child parser in m_Delegate. The matching end tag in doEnd then
 * stores that parser's object on the type. Any other tag goes to the base class, so the names in
 * doStart and doEnd must be kept in step.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class Scatter3dTypeSAX
extends ChartTypeSAX
{
	private String m_Tag;

	public Scatter3dTypeSAX() {
		this("scatter-3d");
	}

	public Scatter3dTypeSAX(String tag) {
		super();
		m_Tag = tag;
		setScatter3dType(new Scatter3dType());
	}

	public String getTag() {
		return m_Tag;
	}
	protected Scatter3dType m_Scatter3dType;

	protected void setScatter3dType(Scatter3dType value) {
		m_Scatter3dType = value;
		setChartType(m_Scatter3dType);
	}

	public Object getObject() {
		return m_Scatter3dType;
	}

	protected void doStart(String uri, Attributes attributes) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(attributes);
		} else if (uri.equals("key-source")) {
			m_Delegate = new ControlSourceSAX("key-source");
		} else if (uri.equals("x-source")) {
			m_Delegate = new ControlSourceSAX("x-source");
		} else if (uri.equals("y-source")) {
			m_Delegate = new ControlSourceSAX("y-source");
		} else if (uri.equals("z-source")) {
			m_Delegate = new ControlSourceSAX("z-source");
		} else if (uri.equals("category-3d-ui")) {
			m_Delegate = new Category3dUiSAX("category-3d-ui");
		} else {
			super.doStart(uri, attributes);
		}
	}

	protected void initAttributes(Attributes attributes) {
		// An absent attribute keeps the current value, which is false for a new type. Any value
		// other than exactly "Yes" sets false.
		String sRetainXOrder = attributes.getValue("retain-x-order");
		if (sRetainXOrder != null) {
			m_Scatter3dType.setRetainXOrder("Yes".equals(sRetainXOrder));
		}
		String sRetainZOrder = attributes.getValue("retain-z-order");
		if (sRetainZOrder != null) {
			m_Scatter3dType.setRetainZOrder("Yes".equals(sRetainZOrder));
		}
		super.initAttributes(attributes);
	}

	protected void doEnd(String uri) {
		if (uri.equals("key-source")) {
			m_Scatter3dType.setKeySource((ControlSource) m_Delegate.getObject());
		} else if (uri.equals("x-source")) {
			m_Scatter3dType.setXSource((ControlSource) m_Delegate.getObject());
		} else if (uri.equals("y-source")) {
			m_Scatter3dType.setYSource((ControlSource) m_Delegate.getObject());
		} else if (uri.equals("z-source")) {
			m_Scatter3dType.setZSource((ControlSource) m_Delegate.getObject());
		} else if (uri.equals("category-3d-ui")) {
			m_Scatter3dType.setCategory3dUi((Category3dUi) m_Delegate.getObject());
		} else {
			super.doEnd(uri);
		}
	}
}
