package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Model for a category chart type: group, key and value sources, the UI settings bean and an
 * ordered list of interval markers, plus the inverted and retain-key-order flags.
 */
public class CategoryType extends ChartType implements IBean, ICategoryType, IGroupSourceProvider {
	/**
	 * Always returns false, so no field of this bean is reported as hidden.
	 */
	public static boolean isHidden(String field) {
		return false;
	}

	protected ControlSource	m_GroupOnSource;
	protected ControlSource	m_KeySource;
	protected ControlSourceList	m_ValueSource;
	protected CategoryUi	m_CategoryUi;

	/*
	 * default Constructor
	 */
	public CategoryType() {
	}

	/*
	 * Returns xml scheme path String
	 */
	public String getTagName() {
		return "category";
	}

	/*
	 * Overrides 'loaded()'. BaseBeans as fields reset loaded.
	 */
	public void loaded() {
		// The superclass is marked loaded first, then each non-null child bean and every interval
		// marker, so the whole tree is marked together.
		super.loaded();
		if (m_GroupOnSource != null)
			m_GroupOnSource.loaded();
		if (m_KeySource != null)
			m_KeySource.loaded();
		if (m_ValueSource != null)
			m_ValueSource.loaded();
		if (m_CategoryUi != null)
			m_CategoryUi.loaded();
		// Assumes the marker list is non-null; calling loaded() after dispose() throws, because
		// dispose() sets the list to null.
		for (IntervalMarker bean : m_IntervalMarker)
			bean.loaded();
	}

	/*
	 * Overrides 'dispose()'. BaseBeans as fields dispose.
	 */
	public void dispose() {
		// Each child is disposed and then cleared so that a second dispose() call does nothing for
		// that field.
		if (m_GroupOnSource != null) {
			if (m_GroupOnSource != null)
				m_GroupOnSource.dispose();
			m_GroupOnSource = null;
		}
		if (m_KeySource != null) {
			if (m_KeySource != null)
				m_KeySource.dispose();
			m_KeySource = null;
		}
		if (m_ValueSource != null) {
			if (m_ValueSource != null)
				m_ValueSource.dispose();
			m_ValueSource = null;
		}
		if (m_CategoryUi != null) {
			if (m_CategoryUi != null)
				m_CategoryUi.dispose();
			m_CategoryUi = null;
		}
		if (m_IntervalMarker != null)
			for (IntervalMarker bean : m_IntervalMarker)
				bean.dispose();
		// After this the marker list is null, so every marker accessor throws until
		// setIntervalMarkerList supplies a new list.
		m_IntervalMarker = null;
	}

	/*
	 * Overrides 'copyAttrs(Element)'. Attributes should be copied.
	 */
	public void copyAttrs(Element toElement) {
		// Booleans are written as the literal strings "Yes" and "No"; CategoryTypeSAX reads only
		// "Yes" as true.
		toElement.setAttribute("inverted", m_Inverted ? "Yes" : "No");
		toElement.setAttribute("retain-key-order", m_RetainKeyOrder ? "Yes" : "No");
		super.copyAttrs(toElement);
	}

	/*
	 * Overrides 'shallowCopy()'.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		// Only the two flags are copied here; the child beans and the marker list are not touched
		// by this method.
		CategoryType copy = (CategoryType) super.shallowCopy();
		copy.m_Inverted = m_Inverted;
		copy.m_RetainKeyOrder = m_RetainKeyOrder;
		return copy;
	}

	/*
	 * Creates the type and registers it as the chart's type.
	 */
	public CategoryType(Chart chart) {
		// Registers this instance with the chart during construction; chart must be non-null.
		chart.setChartType(this);
	}

	/**
	 * Gets the value of {@link #GroupOnSource}.
	 *
	 * @return {@link #GroupOnSource}
	 * 
	 */
	public ControlSource getGroupOnSource() {
		return m_GroupOnSource;
	}

	/**
	 * Sets the value of {@link #GroupOnSource}.
	 *
	 * @param groupOnSource
	 *            {@link #GroupOnSource}
	 * 
	 */
	public void setGroupOnSource(ControlSource groupOnSource) {
		m_GroupOnSource = groupOnSource;
	}

	/**
	 * Gets the value of {@link #KeySource}.
	 *
	 * @return {@link #KeySource}
	 * 
	 */
	public ControlSource getKeySource() {
		return m_KeySource;
	}

	/**
	 * Sets the value of {@link #KeySource}.
	 *
	 * @param keySource
	 *            {@link #KeySource}
	 * 
	 */
	public void setKeySource(ControlSource keySource) {
		m_KeySource = keySource;
	}

	/**
	 * Gets the value of {@link #ValueSource}.
	 *
	 * @return {@link #ValueSource}
	 * 
	 */
	public ControlSourceList getValueSource() {
		return m_ValueSource;
	}

	/**
	 * Sets the value of {@link #ValueSource}.
	 *
	 * @param valueSource
	 *            {@link #ValueSource}
	 * 
	 */
	public void setValueSource(ControlSourceList valueSource) {
		m_ValueSource = valueSource;
	}

	/**
	 * Gets the value of {@link #CategoryUi}.
	 *
	 * @return {@link #CategoryUi}
	 * 
	 */
	public CategoryUi getCategoryUi() {
		return m_CategoryUi;
	}

	/**
	 * Sets the value of {@link #CategoryUi}.
	 *
	 * @param categoryUi
	 *            {@link #CategoryUi}
	 * 
	 */
	public void setCategoryUi(CategoryUi categoryUi) {
		m_CategoryUi = categoryUi;
	}

	/*
	 * Add to the 'IntervalMarker' bean repeating field.
	 */
	public void addIntervalMarker(IntervalMarker bean) {
		m_IntervalMarker.add(bean);
	}

	/*
	 * Add new bean to 'IntervalMarker' bean repeating field at specified index.
	 */
	public void addIntervalMarker(int index, IntervalMarker bean) {
		m_IntervalMarker.add(index, bean);
	}

	/*
	 * Add all beans in collection to 'IntervalMarker' bean repeating field.
	 */
	public void addAllIntervalMarkers(Collection<IntervalMarker> beans) {
		m_IntervalMarker.addAll(beans);
	}

	/*
	 * Returns the index of bean in the 'IntervalMarker' bean repeating field.
	 */
	public int indexOfIntervalMarker(IntervalMarker bean) {
		return m_IntervalMarker.indexOf(bean);
	}

	/*
	 * Removes given bean in the 'IntervalMarker' bean repeating field.
	 */
	public void removeIntervalMarker(IntervalMarker bean) {
		m_IntervalMarker.remove(bean);
	}

	/*
	 * Removes the beans in the collection from the 'IntervalMarker' bean repeating field.
	 */
	public void removeAllIntervalMarkers(Collection beans) {
		m_IntervalMarker.removeAll(beans);
	}

	/*
	 * Remove all beans in 'IntervalMarker' bean repeating field.
	 */
	public void removeAllIntervalMarkers() {
		m_IntervalMarker.clear();
	}

	/*
	 * Returns the bean at the specified position in the 'IntervalMarker' bean repeating field.
	 */
	public IntervalMarker getIntervalMarker(int index) {
		return m_IntervalMarker.get(index);
	}

	/*
	 * Returns the size of the 'IntervalMarker' bean repeating field.
	 */
	public int getIntervalMarkerCount() {
		return m_IntervalMarker.size();
	}

	/*
	 * Returns an iterator on the 'IntervalMarker' bean repeating field.
	 */
	public Iterator<IntervalMarker> getIntervalMarkerIterator() {
		return m_IntervalMarker.iterator();
	}

	/*
	 * Returns the 'IntervalMarker' bean repeating field.
	 */
	public List<IntervalMarker> getIntervalMarkerList() {
		// Returns the live list, not a copy, so changes made through it change this bean.
		return m_IntervalMarker;
	}

	/*
	 * Set the 'IntervalMarker' bean repeating field to the list.
	 */
	public void setIntervalMarkerList(List<IntervalMarker> list) {
		// Stores the given list itself; a null list makes the other marker methods throw.
		m_IntervalMarker = list;
	}

	/**
	 * Gets the value of {@link #Inverted}.
	 *
	 * @return {@link #Inverted}
	 * 
	 */
	public boolean isInverted() {
		return m_Inverted;
	}

	/**
	 * Sets the value of {@link #Inverted}.
	 *
	 * @param inverted
	 *            {@link #Inverted}
	 * 
	 */
	public void setInverted(boolean inverted) {
		m_Inverted = inverted;
	}

	/**
	 * Gets the value of {@link #RetainKeyOrder}.
	 *
	 * @return {@link #RetainKeyOrder}
	 * 
	 */
	public boolean isRetainKeyOrder() {
		return m_RetainKeyOrder;
	}

	/**
	 * Sets the value of {@link #RetainKeyOrder}.
	 *
	 * @param retainKeyOrder
	 *            {@link #RetainKeyOrder}
	 * 
	 */
	public void setRetainKeyOrder(boolean retainKeyOrder) {
		m_RetainKeyOrder = retainKeyOrder;
	}

	/**
	 * Kept in document order; duplicates are allowed, and remove(bean) removes only the first
	 * equal entry.
	 */
	protected List<IntervalMarker> m_IntervalMarker = new ArrayList();	//@repeating, no default
	protected boolean				m_Inverted;				//no default
	protected boolean				m_RetainKeyOrder;		//no default

	/*
	 * Overrides 'deepCopy()'.
	 */
	public CategoryType deepCopy() {
		// Unlike shallowCopy, this builds a fresh instance and copies every child bean
		// recursively.
		CategoryType dest = new CategoryType();
		copyInto(dest);
		return dest;
	}

	/*
	 * Copies this bean's fields into dest.
	 */
	protected void copyInto(CategoryType dest) {
		// Superclass state is copied first, then this class's flags and children.
		super.copyInto(dest);
		dest.m_Inverted = m_Inverted;
		dest.m_RetainKeyOrder = m_RetainKeyOrder;
		if (m_GroupOnSource != null)
			dest.m_GroupOnSource = m_GroupOnSource.deepCopy();
		if (m_KeySource != null)
			dest.m_KeySource = m_KeySource.deepCopy();
		if (m_ValueSource != null)
			dest.m_ValueSource = m_ValueSource.deepCopy();
		if (m_CategoryUi != null)
			dest.m_CategoryUi = m_CategoryUi.deepCopy();
		// A new list is built so the copy never shares marker instances or the list with the
		// source.
		dest.m_IntervalMarker = new ArrayList();
		for (IntervalMarker child : m_IntervalMarker)
			dest.addIntervalMarker(child.deepCopy());
	}


}
