package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

/**
 * The <code>MeterTypeSAX</code> class reads a {@link MeterType} via SAX.
 */
public class MeterTypeSAX extends ChartTypeSAX {

	/**
	 * Constructor for SAX Object
	 */
	public MeterTypeSAX() {
		this("meter");
	}

	/**
	 * Constructor for SAX Object
	 */
	public MeterTypeSAX(String tag) {
		m_Tag = tag;
		setMeterType(new MeterType());

	}

	/**
	 * This method is used to get the tag for the current object.
	 * @return The delegate tag.
	 */
	public String getTag() { return m_Tag; }

	/**
	 * This method sets the <code>MeterType</code> param
	 */
	protected void setMeterType(MeterType meterType) {
		m_MeterType = meterType;
		setChartType(meterType);
	}

	/**
	 * This method gets the delegate.
	 * @return The delegate.
	 */
	public Object getObject() { return m_MeterType; }

	/**
	 * This method processes the start tag.
	 */
	protected void doStart(String tag, Attributes attrs) {
		// The checks run in this order, so the tag of the meter itself always wins over the child
		// tags.
		if (m_AttributesInitialized == false && tag.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (tag.equals("control-source")) {
			// A nested child is handed to a fresh delegate; doEnd collects its object when the
			// matching end tag arrives.
			m_Delegate = new ControlSourceSAX("control-source");		
		} else if (tag.equals("meter-ui")) {
			m_Delegate = new MeterUiSAX("meter-ui");		
		} else {
			super.doStart(tag, attrs);
		}
	}

	/**
	 * This method initializes the attributes.
	 */
	protected void initAttributes(Attributes attrs) {

		super.initAttributes(attrs);
	}

	/**
	 * This method processes the end tag.
	 */
	protected void doEnd(String tag) {
		if (tag.equals("control-source")) {
			// The result is read from whichever delegate was started most recently, so child
			// elements must not overlap.
			m_MeterType.setControlSource((ControlSource) m_Delegate.getObject());
					
		} else	if (tag.equals("meter-ui")) {
			m_MeterType.setMeterUi((MeterUi) m_Delegate.getObject());
					
		} else {
			super.doEnd(tag);
		}
	}
	private String m_Tag;

	protected MeterType m_MeterType;

}
