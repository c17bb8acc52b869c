package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * UI settings for a category chart: key and value axes, value display, positive and negative
 * positions, and gridline visibility.
 */
public class
	CategoryUi
extends
	AbstractUi
implements
	IBean
{
	/**
	 * Always returns false, so no field of this bean is reported as hidden.
	 */
	static public boolean
	isHidden(String x)
	{
		return false;
	}

	protected Axis		m_KeyAxis;		//auto,null
	protected Axis		m_ValueAxis;		//auto,null
	protected Value		m_Value;		//auto,null
	protected Position	m_PositivePosition;	//auto,null
	protected Position	m_NegativePosition;	//auto,null
	protected boolean	m_DomainGridlinesVisible;	//no default
	protected boolean	m_RangeGridlinesVisible;	//no default

	public String getTagName() {return "category-ui";}
	/*
	 * Overrides 'loaded()'. BaseBeans as fields reset loaded.
	 */
	public void loaded() {
		// The superclass is marked loaded first, then each non-null child bean.
		super.loaded();{
			if (m_KeyAxis != null)
				m_KeyAxis.loaded();
			if (m_ValueAxis != null)
				m_ValueAxis.loaded();
			if (m_Value != null)
				m_Value.loaded();
			if (m_PositivePosition != null)
				m_PositivePosition.loaded();
			if (m_NegativePosition != null)
				m_NegativePosition.loaded();
		}
	}

	/*
	 * Overrides 'dispose()'. BaseBeans as fields dispose.
	 */
	public void dispose() {
		// Each child is disposed and then cleared so that a second dispose() call does nothing for
		// that field.
		if (m_KeyAxis != null) {
			if (m_KeyAxis != null)
				m_KeyAxis.dispose();
			m_KeyAxis = null;
		}
		if (m_ValueAxis != null) {
			if (m_ValueAxis != null)
				m_ValueAxis.dispose();
			m_ValueAxis = null;
		}
		if (m_Value != null) {
			if (m_Value != null)
				m_Value.dispose();
			m_Value = null;
		}
		if (m_PositivePosition != null) {
			if (m_PositivePosition != null)
				m_PositivePosition.dispose();
			m_PositivePosition = null;
		}
		if (m_NegativePosition != null) {
			if (m_NegativePosition != null)
				m_NegativePosition.dispose();
			m_NegativePosition = null;
		}
	}

	/*
	 * Overrides 'copyAttrs(Element)'. Attributes should be copied.
	 */
	public void copyAttrs(Element toElement) {
		// Booleans are written as "Yes" or "No"; CategoryUiSAX reads only "Yes" as true.
		toElement.setAttribute("domain-gridlines-visible", m_DomainGridlinesVisible ? "Yes" : "No");
		toElement.setAttribute("range-gridlines-visible", m_RangeGridlinesVisible ? "Yes" : "No");
		super.copyAttrs(toElement);
	}

	/*
	 * Overrides 'shallowCopy()'.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		// Only the two gridline flags are copied here; the child beans are not touched.
		CategoryUi copy = (CategoryUi) super.shallowCopy();
		copy.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
		copy.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
		return copy;
	}

	/*
	 * Overrides 'init()'.
	 */
	public void init() {
		// Creates both axes and the value bean but leaves both positions null.
		super.init();{
			m_KeyAxis = new Axis();
			m_ValueAxis = new Axis();
			m_Value = new Value();
		}
	}

	/**
	 * Gets the value of {@link #KeyAxis}.
	 *
	 * @return {@link #KeyAxis}
	 * 
	 */
	public Axis
	getKeyAxis(
	)
	{
		return m_KeyAxis;
	}

	/**
	 * Sets the value of {@link #KeyAxis}.
	 *
	 * @param x {@link #KeyAxis}
	 * 
	 */
	public void
	setKeyAxis(
		Axis
			x
	)
	{
		m_KeyAxis = x;
	}

	/**
	 * Gets the value of {@link #ValueAxis}.
	 *
	 * @return {@link #ValueAxis}
	 * 
	 */
	public Axis
	getValueAxis(
	)
	{
		return m_ValueAxis;
	}

	/**
	 * Sets the value of {@link #ValueAxis}.
	 *
	 * @param x {@link #ValueAxis}
	 * 
	 */
	public void
	setValueAxis(
		Axis
			x
	)
	{
		m_ValueAxis = x;
	}

	/**
	 * Gets the value of {@link #Value}.
	 *
	 * @return {@link #Value}
	 * 
	 */
	public Value
	getValue(
	)
	{
		return m_Value;
	}

	/**
	 * Sets the value of {@link #Value}.
	 *
	 * @param x {@link #Value}
	 * 
	 */
	public void
	setValue(
		Value
			x
	)
	{
		m_Value = x;
	}

	/**
	 * Gets the value of {@link #PositivePosition}.
	 *
	 * @return {@link #PositivePosition}
	 * 
	 */
	public Position
	getPositivePosition(
	)
	{
		return m_PositivePosition;
	}

	/**
	 * Sets the value of {@link #PositivePosition}.
	 *
	 * @param x {@link #PositivePosition}
	 * 
	 */
	public void
	setPositivePosition(
		Position
			x
	)
	{
		m_PositivePosition = x;
	}

	/**
	 * Gets the value of {@link #NegativePosition}.
	 *
	 * @return {@link #NegativePosition}
	 * 
	 */
	public Position
	getNegativePosition(
	)
	{
		return m_NegativePosition;
	}

	/**
	 * Sets the value of {@link #NegativePosition}.
	 *
	 * @param x {@link #NegativePosition}
	 * 
	 */
	public void
	setNegativePosition(
		Position
			x
	)
	{
		m_NegativePosition = x;
	}

	public boolean
	isDomainGridlinesVisible(
	)
	{
		return m_DomainGridlinesVisible;
	}

	public void
	setDomainGridlinesVisible(
		boolean
			x
	)
	{
		m_DomainGridlinesVisible = x;
	}

	public boolean
	isRangeGridlinesVisible(
	)
	{
		return m_RangeGridlinesVisible;
	}

	public void
	setRangeGridlinesVisible(
		boolean
			x
	)
	{
		m_RangeGridlinesVisible = x;
	}


	/*
	 * Overrides 'deepCopy()'.
	 */
	public CategoryUi deepCopy() {
		// Builds a fresh instance and copies every non-null child recursively; null children stay
		// null in the copy.
		CategoryUi dest = new CategoryUi();
		copyInto(dest);
		return dest;
	}

	/*
	 * Copies this bean's fields into dest.
	 */
	protected void copyInto(CategoryUi dest) {
		// Superclass state is copied first, then this class's flags and children.
		super.copyInto(dest);
		dest.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
		dest.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
		if (m_KeyAxis != null)
			dest.m_KeyAxis = m_KeyAxis.deepCopy();
		if (m_ValueAxis != null)
			dest.m_ValueAxis = m_ValueAxis.deepCopy();
		if (m_Value != null)
			dest.m_Value = m_Value.deepCopy();
		if (m_PositivePosition != null)
			dest.m_PositivePosition = m_PositivePosition.deepCopy();
		if (m_NegativePosition != null)
			dest.m_NegativePosition = m_NegativePosition.deepCopy();
	}


}
