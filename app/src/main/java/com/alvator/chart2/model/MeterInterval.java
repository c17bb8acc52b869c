package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.ui.StandardColor;

import java.awt.Color;

/**
 * The <code>MeterInterval</code> class represents a single interval of a
 * meter representation.
 */
public class MeterInterval implements IBean {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MeterInterval.class);

	protected boolean m_IsLoaded;

	/**
	 * This method supports logging.
	 */
	protected static void logError(String msg) { m_Log.error(msg); }

	/**
	 * This method supports logging.
	 */
	protected static void logError(String msg, Throwable e) { m_Log.error(msg, e);}

	/**
	 * This method supports logging.
	 */
	protected static void logInfo(String msg) { m_Log.info(msg); }

	/**
	 * Return whether a member is hidden or not.  "Hidden" members are
	 * not accessible from the MDS Name Resolver.
	 * @return always <code>false</code>.
	 */
	public static boolean isHidden(String memberName) { return false; }

	/**
	 * Implementation of {@link IBean#getTagName}.
	 * 
	 * @return <code>"meter-interval"</code>
	 */
	public String getTagName() { return "meter-interval"; }

	/**
	 * Implementation of {@link IBean#loaded}.
	 */
	public void loaded() { m_IsLoaded = true; }

	/**
	 * Implementation of {@link IBean#dispose}.
	 */
	public void dispose() { }

	/**
	 * Copy the element attributes into the parts of a Jdom {@link Element}
	 * that represents this object.
	 */
	public void copyAttrs(Element elem) {
		// Only the name is optional here; the colours and line width are always set, even when a
		// colour is null.
		if (m_Name != null)
			elem.setAttribute("name", m_Name);
		elem.setAttribute("fill-color",
			StandardColor.getColorName(m_FillColor));
		elem.setAttribute("line-color",
			StandardColor.getColorName(m_LineColor));
		elem.setAttribute("line-width", Integer.toString(m_LineWidth));
	}

	/**
	 * @return a flat copy of this instance of the class.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		// The copy is made reflectively, so a subclass gets an instance of its own class; the
		// subclass needs an accessible no-argument constructor.
		MeterInterval o = (MeterInterval) getClass().newInstance();
		o.m_Name = m_Name;
		o.m_Min = m_Min;
		o.m_Max = m_Max;
		o.m_FillColor = m_FillColor;
		o.m_LineColor = m_LineColor;
		o.m_LineWidth = m_LineWidth;
		return o;
	}

	/**
	 * Returns the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return m_Name;
	}

	/**
	 * Sets the Name.
	 *
	 * @param name The Name.
	 */
	public void setName(String name) {
		m_Name = name;
	}

	/**
	 * Returns the min.
	 * 
	 * @return The min.
	 */
	public double getMin() {
		return m_Min;
	}

	/**
	 * Sets the Min.
	 *
	 * @param min The Min.
	 */
	public void setMin(double min) {
		m_Min = min;
	}

	/**
	 * Returns the max.
	 * 
	 * @return The max.
	 */
	public double getMax() {
		return m_Max;
	}

	/**
	 * Sets the Max.
	 *
	 * @param max The Max.
	 */
	public void setMax(double max) {
		m_Max = max;
	}

	/**
	 * Returns the fillColor.
	 * 
	 * @return The fillColor.
	 */
	public Color getFillColor() {
		return m_FillColor;
	}

	/**
	 * Sets the FillColor.
	 *
	 * @param fillColor The FillColor.
	 */
	public void setFillColor(Color fillColor) {
		m_FillColor = fillColor;
	}

	/**
	 * Returns the lineColor.
	 * 
	 * @return The lineColor.
	 */
	public Color getLineColor() {
		return m_LineColor;
	}

	/**
	 * Sets the LineColor.
	 *
	 * @param lineColor The LineColor.
	 */
	public void setLineColor(Color lineColor) {
		m_LineColor = lineColor;
	}

	/**
	 * Returns the lineWidth.
	 * 
	 * @return The lineWidth.
	 */
	public int getLineWidth() {
		return m_LineWidth;
	}

	/**
	 * Sets the LineWidth.
	 *
	 * @param lineWidth The LineWidth.
	 */
	public void setLineWidth(int lineWidth) {
		m_LineWidth = lineWidth;
	}

	/**
	 * @return a deep copy of this instance of the class.
	 */
	public MeterInterval deepCopy() {
		// Unlike shallowCopy, this always builds a plain MeterInterval, so subclass type and
		// fields are not kept.
		MeterInterval o = new MeterInterval();
		copyInto(o);
		return o;
	}

	/**
	 * Copy this object into a previously created object.
	 */
	protected void copyInto(MeterInterval o) {
		// All fields are immutable values or shared Color references, so a field-by-field copy is
		// enough here.
		o.m_Name = m_Name;
		o.m_Min = m_Min;
		o.m_Max = m_Max;
		o.m_FillColor = m_FillColor;
		o.m_LineColor = m_LineColor;
		o.m_LineWidth = m_LineWidth;
	}

	protected String m_Name;
	protected double m_Min;
	protected double m_Max;
	protected Color m_FillColor;
	protected Color m_LineColor;
	protected int m_LineWidth;
}
