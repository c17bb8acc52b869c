package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;
import com.alvator.ui.StandardColor;

import org.xml.sax.Attributes;

/**
 * The <code>MeterIntervalSAX</code> class reads a {@link MeterInterval} via SAX.
 */
public class MeterIntervalSAX extends BasicSAXDelegate {

	/**
	 * Constructor.
	 */
	public MeterIntervalSAX() {
		this("meter-interval");
	}

	/**
	 * Constructor.
	 */
	public MeterIntervalSAX(String tag) {
		m_Tag = tag;
		setMeterInterval(new MeterInterval());
	}

	/**
	 * This method is used to get the tag for the current object.
	 * @return The delegate tag.
	 */
	public String getTag() { return m_Tag; }

	/**
	 * This method sets the m_MeterInterval<br>
	 */
	protected void setMeterInterval(MeterInterval val) { m_MeterInterval = val; }

	/**
	 * This method gets the delegate.
	 * @return The delegate.
	 */
	public Object getObject() { return m_MeterInterval; }

	/**
	 * This method processes the start tag.
	 */
	protected void doStart(String tag, Attributes attrs) {
		// Only the first occurrence of this delegate's own tag sets the attributes; later tags go
		// to the base class.
		if (m_AttributesInitialized == false && tag.equals(m_Tag)) {
			initAttributes(attrs);
		} else {
			super.doStart(tag, attrs);
		}
	}

	/**
	 * This method initializes the attributes.
	 */
	protected void initAttributes(Attributes attrs) {
		String value;


		// The name is set even when the attribute is missing, which leaves it null.
		m_MeterInterval.setName(attrs.getValue("name"));
		value = attrs.getValue("min");
		if (value != null) {
			m_MeterInterval.setMin(Double.parseDouble(value));
		}
		value = attrs.getValue("max");
		if (value != null) {
			m_MeterInterval.setMax(Double.parseDouble(value));
		}
		value = attrs.getValue("fill-color");
		if (value != null) {
			m_MeterInterval.setFillColor(StandardColor.lookup(value));
		}
		value = attrs.getValue("line-color");
		if (value != null) {
			m_MeterInterval.setLineColor(StandardColor.lookup(value));
		}
		value = attrs.getValue("line-width");
		if (value != null) {
			// Accept a plain integer, or a value with a 'pt' suffix,
			// which is stripped and scaled by 20.
			int lWidth=0;
			try {
					// A plain integer such as "3" is used as it is.
					lWidth = Integer.parseInt(value);
			}catch (NumberFormatException nfe){
				// With a "pt" suffix the number is scaled by 20, so "3pt" becomes 60 and " 3 pt"
				// also works because of the trim. Any other text, or an unparseable "pt" value,
				// leaves the width at 0.
				if(value.endsWith("pt")){
					String width=value.substring(0,value.length()-2).trim();
					try	{
						lWidth = Integer.parseInt(width) * 20;
					}catch (NumberFormatException e){
						m_Log.error("Can't process LineWidth : "+ attrs.getValue("line-width"));
					}
				}
			}
			m_MeterInterval.setLineWidth(lWidth);
		}
		// The base class runs last, after the interval fields have been set.
		super.initAttributes(attrs);
	}

	/**
	 * This method processes the end tag.
	 */
	protected void doEnd(String tag) {
		super.doEnd(tag);
	}

	protected MeterInterval m_MeterInterval;
	private String m_Tag;
}
