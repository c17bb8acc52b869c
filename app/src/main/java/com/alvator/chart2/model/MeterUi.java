package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>MeterUi</code> class holds the display settings of a meter chart.
 */
public class MeterUi extends AbstractUi implements IBean {

	/**
	 * The "Pie-Ending" meter style.
	 */
	public final static String TYPE_PIE_ENDING = "Meter-Pie-Ending";

	/**
	 * The "Full-Circle" meter style.
	 */
	public final static String TYPE_FULL_CIRCLE = "Meter-Full-Circle";

	/**
	 * The "Half-Chord" meter style.
	 */
	public final static String TYPE_HALF_CHORD = "Meter-Half-Chord";

	/**
	 * The "Thermometer" meter style.
	 */
	public final static String TYPE_THERMOMETER = "Meter-Thermometer";

	/**
	 * Return whether a member is hidden or not.  "Hidden" members are
	 * not accessible from the MDS Name Resolver.
	 * @return always <code>false</code>.
	 */
	public static boolean isHidden(String memberName) { return false; }

	/**
	 * Standard constructor for XML deserializing.
	 */
	public MeterUi() {
	}

	/**
	 * Implementation of {@link IBean#getTagName}.
	 * 
	 * @return <code>"meter-ui"</code>
	 */
	public String getTagName() { return "meter-ui"; }

	/**
	 * Implementation of {@link IBean#loaded}.
	 */
	public void loaded() {
		super.loaded();
		// This assumes the interval list is not null. dispose sets it to null, so it must not run
		// after dispose.
		for (IBean intv: m_Interval) {
			intv.loaded();
		}
	}

	/**
	 * Implementation of {@link IBean#dispose}.
	 */
	public void dispose() {
		if (m_Interval != null) {
			for (IBean intv: m_Interval) {
				intv.dispose();
			}
		}
		// The list is dropped after each interval is disposed, so the add and get methods cannot
		// be used after this.
		m_Interval = null;
	}

	/**
	 * Copy the element attributes into the parts of a Jdom {@link Element}
	 * that represents this object.
	 */
	@Override
	public void copyAttrs(Element elem) {
		if (m_Unit != null) {
			elem.setAttribute("unit", m_Unit);
		}
		if (m_ValueColor != null) {
			elem.setAttribute("value-color", m_ValueColor);
		}
		if (m_NeedleColor != null) {
			elem.setAttribute("needle-color", m_NeedleColor);
		}
		elem.setAttribute("range-min", String.valueOf(m_RangeMin));
		elem.setAttribute("range-max", String.valueOf(m_RangeMax));
		// The range, the string attributes and the base ones are set here.
		super.copyAttrs(elem);
	}
	
	/**
	 * @return a flat copy of this instance of the class.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		// Intervals are not copied here; the copy's interval list comes from construction.
		MeterUi o = (MeterUi) super.shallowCopy();
		o.m_RangeMin = m_RangeMin;
		o.m_RangeMax = m_RangeMax;
		o.m_Unit = m_Unit;
		o.m_ValueColor = m_ValueColor;
		o.m_NeedleColor = m_NeedleColor;
		return o;
	}

	public MeterUi(MeterType meterType) {
		// Creating a UI with a meter type makes it that type's UI as a side effect.
		meterType.setMeterUi(this);
	}
	
	@Override
    public void init() {
		// These defaults give a 0–100 scale with a black value and a green needle. They apply only
		// when init is called.
		m_RangeMin = 0;
		m_RangeMax = 100;
		m_ValueColor = "Black";
		m_NeedleColor = "Green";
	}

	/**
	 * Add an element to the end of the Intervals list.
	 *
	 * @param e the element to add.
	 */
	public void addInterval(MeterInterval e) {
		m_Interval.add(e);
	}

	/**
	 * Inserts the specified element at the specified position in the
	 * Interval list.  Shifts the element currently at that position (if any)
	 * and any subsequent elements to the right.
	 *
	 * @param <code>index</code> the index at which the specified element is
	 * to be inserted.
	 * @param <code>element</code> the element to be inserted.
	 * @exception IndexOutOfBoundsException index is out of range <code><font face="Courier New">(index &lt; 0 // index &gt; getIntervalCount())</font></code>.
	 */
	public void addInterval(int i, MeterInterval e) {
		m_Interval.add(i, e);
	}

	/**
	 * Appends all elements of the collection to the Interval list.
	 *
	 * @param e the collection containing the elements to add.
	 */
	public void addAllIntervals(Collection<MeterInterval> e) {
		m_Interval.addAll(e);
	}

	/**
	 * Returns the index in this list of the first occurrence of the specified
	 * element, or -1 if this list does not contain this element.
	 *
	 * @param e element to search for.
	 * @return the index in this list of the first occurrence of the specified
	 * element, or -1 if this list does not contain this element.
	 */
	public int indexOfInterval(MeterInterval e) {
		return m_Interval.indexOf(e);
	}

	/**
	 * Removes the first occurence of the specified element in this list.  If
	 * the list does not contain the element, it is unchanged.
	 *
	 * @param e element to be removed from this list, if present.
	 */
	public void removeInterval(MeterInterval e) {
		m_Interval.remove(e);
	}

	/**
	 * Removes all the elements from this list that are present in the
	 * specified collection.
	 *
	 * @param c the collection containing the elements to remove.
	 * @exception NullPointerException if the specified collection is null.
	 */
	public void removeAllIntervals(Collection c) {
		m_Interval.removeAll(c);
	}

	/**
	 * Remove all elements from the Intervals list.
	 */
	public void removeAllIntervals() {
		m_Interval.clear();
	}

	/**
	 *
	 * @param <code>index</code> index of element to return.
	 * @exception IndexOutOfBoundsException index is out of range
	 * @return the element at the specified position in the Interval list.
	 */

	public MeterInterval getInterval(int i) {
		return m_Interval.get(i);
	}

	/**
	 * Returns the number of elements in the Interval list
	 *
	 * @return the number of elements in the Interval list
	 */
	public int getIntervalCount() {
		return m_Interval.size();
	}

	/**
	 * Returns an iterator over the Interval list
	 *
	 * @return an iterator for the Interval list
	 *
	 */
	public Iterator<MeterInterval> getIntervalIterator() {
		return m_Interval.iterator();
	}

	/**
	 * Returns the interval list.
	 *
	 * @return the interval list.
	 *
	 */
	public List<MeterInterval> getIntervalList() {
		// The live list is returned, so changes made through it change this object.
		return m_Interval;
	}

	/**
	 * Sets the IntervalList.
	 *
	 * @param Interval The IntervalList.
	 */
	public void setIntervalList(List<MeterInterval> Interval) {
		// The list is stored without copying, and a null list would break the add and get methods.
		m_Interval = Interval;
	}

	/**
	 * Returns the rangeMin.
	 * 
	 * @return The rangeMin.
	 */
	public double getRangeMin() {
		return m_RangeMin;
	}

	/**
	 * Sets the RangeMin.
	 *
	 * @param rangeMin The RangeMin.
	 */
	public void setRangeMin(double rangeMin) {
		m_RangeMin = rangeMin;
	}

	/**
	 * Returns the rangeMax.
	 * 
	 * @return The rangeMax.
	 */
	public double getRangeMax() {
		return m_RangeMax;
	}

	/**
	 * Sets the RangeMax.
	 *
	 * @param rangeMax The RangeMax.
	 */
	public void setRangeMax(double rangeMax) {
		m_RangeMax = rangeMax;
	}

	/**
	 * Returns the unit.
	 * 
	 * @return The unit.
	 */
	public String getUnit() {
		return m_Unit;
	}

	/**
	 * Sets the Unit.
	 *
	 * @param unit The Unit.
	 */
	public void setUnit(String unit) {
		m_Unit = unit;
	}

	/**
	 * @return the m_ValueColor
	 */
	public String getValueColor() {
		return m_ValueColor;
	}

	/**
	 * @param valueColor the m_ValueColor to set
	 */
	public void setValueColor(String valueColor) {
		m_ValueColor = valueColor;
	}

	/**
	 * @return the m_NeedleColor
	 */
	public String getNeedleColor() {
		return m_NeedleColor;
	}

	/**
	 * @param needleColor the m_NeedleColor to set
	 */
	public void setNeedleColor(String needleColor) {
		m_NeedleColor = needleColor;
	}

	@Override
	public MeterUi deepCopy() {
		MeterUi o = new MeterUi();
		copyInto(o);
		return o;
	}

	protected void copyInto(MeterUi o) {
		super.copyInto(o);
		o.m_RangeMin = m_RangeMin;
		o.m_RangeMax = m_RangeMax;
		o.m_Unit = m_Unit;
		o.m_ValueColor = m_ValueColor;
		o.m_NeedleColor = m_NeedleColor;
		// The copy gets its own new list of deep-copied intervals, so editing an interval in one
		// copy never affects the other.
		o.m_Interval = new ArrayList<MeterInterval>();
		for (MeterInterval intrvl: m_Interval) {
			o.addInterval(intrvl.deepCopy());
		}
	}

	protected List<MeterInterval> m_Interval = new ArrayList<MeterInterval>();
	protected double m_RangeMin;
	protected double m_RangeMax;
	protected String m_Unit;
	protected String m_ValueColor;
	protected String m_NeedleColor;
}
