package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

/**
 * The <code>MeterType</code> class represents the meter chart type.
 */
public class MeterType extends ChartType implements IBean {

	/**
	 * Return whether a member is hidden or not.  "Hidden" members are
	 * not accessible from the MDS Name Resolver.
	 * @return always <code>false</code>.
	 */
	public static boolean isHidden(String memberName) { return false; }

	/**
	 * Standard constructor for XML deserializing.
	 */
	public MeterType() { }

	/**
	 * Implementation of {@link IBean#getTagName}.
	 * 
	 * @return <code>"meter"</code>
	 */
	public String getTagName() { return "meter"; }

	/**
	 * Implementation of {@link IBean#loaded}.
	 */
	public void loaded() {
		super.loaded();
		// The base state is marked loaded first, then each child that is present.
		if (m_ControlSource != null) {
			m_ControlSource.loaded();
		}
		if (m_MeterUi != null) {
			m_MeterUi.loaded();
		}
	}

	/**
	 * Implementation of {@link IBean#dispose}.
	 */
	public void dispose() {
		if (m_ControlSource != null) {
			if (m_ControlSource != null)
				m_ControlSource.dispose();
			// Both children are dropped after they are disposed, so calling dispose a second time
			// does nothing.
			m_ControlSource = null;
		}
		if (m_MeterUi != null) {
			if (m_MeterUi != null)
				m_MeterUi.dispose();
			m_MeterUi = null;
		}
	}

	/**
	 * Copy the element attributes into the parts of a Jdom {@link Element}
	 * that represents this object.
	 */
	public void copyAttrs(Element elem) {
		super.copyAttrs(elem);
	}

	/**
	 * @return a flat copy of this instance of the class.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		// Control source and meter UI are not copied here; the copy only carries what the base
		// class copies.
		return (MeterType) super.shallowCopy();
	}


	/**
	 * Standard constructor.  Binds into chart.
	 */
	
	public MeterType(Chart chart) {
		// Creating the type with a chart also makes it that chart's type as a side effect.
		chart.setChartType(this);
	}

	/**
	 * Returns the controlSource.
	 * 
	 * @return The controlSource.
	 */
	public ControlSource getControlSource() {
		return m_ControlSource;
	}

	/**
	 * Sets the ControlSource.
	 *
	 * @param controlSource The ControlSource.
	 */
	public void setControlSource(ControlSource controlSource) {
		m_ControlSource = controlSource;
	}

	/**
	 * Returns the meterUi.
	 * 
	 * @return The meterUi.
	 */
	public MeterUi getMeterUi() {
		return m_MeterUi;
	}

	/**
	 * Sets the MeterUi.
	 *
	 * @param meterUi The MeterUi.
	 */
	public void setMeterUi(MeterUi meterUi) {
		m_MeterUi = meterUi;
	}

	/**
	 * @return a deep copy of this instance of the class.
	 */
	public MeterType deepCopy() {
		MeterType o = new MeterType();
		copyInto(o);
		return o;
	}

	/**
	 * Copy this object into a previously created object.
	 */
	protected void copyInto(MeterType o) {
		super.copyInto(o);
		// The children are deep-copied, so the copy never shares the source's control source or
		// UI. A null child stays null in the copy.
		if (m_ControlSource != null)
			o.m_ControlSource = m_ControlSource.deepCopy();

		if (m_MeterUi != null)
			o.m_MeterUi = m_MeterUi.deepCopy();
	}

	protected ControlSource m_ControlSource;
	protected MeterUi m_MeterUi;

}
