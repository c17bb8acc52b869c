/*
 * Builds a CategoryUi from SAX events, registering the same bean with the AbstractUiSAX base so
 * inherited attributes and children fill it too. Both axes use AxisSAX and both positions use
 * PositionSAX; only the tag name tells them apart, so doEnd picks the field by the closing tag.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class CategoryUiSAX extends AbstractUiSAX
{
	protected CategoryUi
		m_CategoryUi;
	private String
		m_Tag;

	public CategoryUiSAX(
	)
	{
		this(
			"category-ui"
		);
	}

	public CategoryUiSAX(
		String
			tag
	)
	{
		m_Tag = tag;
		setCategoryUi(
			new CategoryUi(
			)
		);
	}

	public String getTag(
	)
	{
		return m_Tag;
	}

	protected void setCategoryUi(
		CategoryUi
			categoryUi
	)
	{
		m_CategoryUi = categoryUi;
		setAbstractUi(
			categoryUi
		);
	}

	public Object getObject(
	)
	{
		return m_CategoryUi;
	}

	protected void doStart(
		String
			qName,
		Attributes
			atts
	)
	{
		// Attributes are taken only from this parser's own tag while the flag is unset; later tags
		// fall through to the child branches.
		if (!m_AttributesInitialized && qName.equals(m_Tag))
			initAttributes(
				atts
			);
		else
		if (qName.equals("key-axis"))
			m_Delegate = new AxisSAX(
				"key-axis"
			);
		else
		if (qName.equals("value-axis"))
			m_Delegate = new AxisSAX(
				"value-axis"
			);
		else
		if (qName.equals("value"))
			m_Delegate = new ValueSAX(
				"value"
			);
		else
		if (qName.equals("positive"))
			m_Delegate = new PositionSAX(
				"positive"
			);
		else
		if (qName.equals("negative"))
			m_Delegate = new PositionSAX(
				"negative"
			);
		else
			super.doStart(
				qName,
				atts
			);
	}

	protected void initAttributes(
		Attributes
			atts
	)
	{
		String v;
		v = atts.getValue("domain-gridlines-visible");
		// An absent attribute keeps the current value; only the exact string "Yes" gives true.
		if (v != null)
			m_CategoryUi.setDomainGridlinesVisible("Yes".equals(v));
		v = atts.getValue("range-gridlines-visible");
		if (v != null)
			m_CategoryUi.setRangeGridlinesVisible("Yes".equals(v));
		super.initAttributes(atts);
	}

	/**
	 * Every child here is single-valued, so a repeated element replaces the earlier one rather
	 * than adding to it.
	 */
	protected void doEnd(String qName) {
		if (qName.equals("key-axis"))
			m_CategoryUi.setKeyAxis((Axis) m_Delegate.getObject());
		else if (qName.equals("value-axis"))
			m_CategoryUi.setValueAxis((Axis) m_Delegate.getObject());
		else if (qName.equals("value"))
			m_CategoryUi.setValue((Value) m_Delegate.getObject());
		else if (qName.equals("positive"))
			m_CategoryUi.setPositivePosition((Position) m_Delegate.getObject());
		else if (qName.equals("negative"))
			m_CategoryUi.setNegativePosition((Position) m_Delegate.getObject());
		else super.doEnd(qName);
	}
}
