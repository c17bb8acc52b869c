package com.alvator.chart2.model;

import org.xml.sax.Attributes;

/**
 * The <code>MeterUiSAX</code> class reads a {@link MeterUi} via SAX.
 */
public class MeterUiSAX extends AbstractUiSAX {

	/**
	 * Constructor for SAX Object
	 */
	public MeterUiSAX() {
		this("meter-ui");
	}

	/**
	 * Constructor for SAX Object
	 */
	public MeterUiSAX(String tag) {
		m_Tag = tag;
		setMeterUi(new MeterUi());

	}

	/**
	 * This method is used to get the tag for the current object.
	 * @return The delegate tag.
	 */
	public String getTag() { return m_Tag; }

	/**
	 * This method sets the <code>MeterUi</code> param
	 */
	protected void setMeterUi(MeterUi meterUi) {
		m_MeterUi = meterUi;
		setAbstractUi(meterUi);
	}

	/**
	 * This method gets the delegate.
	 * @return The delegate.
	 */
	public Object getObject() { return m_MeterUi; }

	/**
	 * This method processes the start tag.
	 */
	protected void doStart(String tag, Attributes attrs) {
		if (m_AttributesInitialized == false && tag.equals(m_Tag)) {
			initAttributes(attrs);
		} else if (tag.equals("meter-interval")) {
			// Each nested interval is read by its own delegate, and doEnd adds it to the list.
			m_Delegate = new MeterIntervalSAX("meter-interval");		
		} else {
			super.doStart(tag, attrs);
		}
	}

	/**
	 * This method initializes the attributes.
	 */
	protected void initAttributes(Attributes attrs) {
		String value;
		// Missing range attributes leave the current range values unchanged.
		if ((value = attrs.getValue("range-min")) != null)
			m_MeterUi.setRangeMin(Double.parseDouble(value));
		if ((value = attrs.getValue("range-max")) != null)
			m_MeterUi.setRangeMax(Double.parseDouble(value));
		// A missing unit or colour attribute sets that field to null, replacing any earlier value.
		m_MeterUi.setUnit(attrs.getValue("unit"));
		m_MeterUi.setValueColor(attrs.getValue("value-color"));
		m_MeterUi.setNeedleColor(attrs.getValue("needle-color"));

		super.initAttributes(attrs);
	}

	/**
	 * This method processes the end tag.
	 */
	protected void doEnd(String tag) {
		if (tag.equals("meter-interval")) {
				// Intervals are added in the order they appear in the document, so their order is
				// kept.
				MeterInterval b = (MeterInterval) m_Delegate.getObject();
				m_MeterUi.addInterval(b);				
		} else {
			super.doEnd(tag);
		}
	}

	private String m_Tag;
	protected MeterUi m_MeterUi;

}
