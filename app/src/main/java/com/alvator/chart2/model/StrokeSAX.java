/*
 * Parses a Stroke element into a Stroke made in the constructor. The first start of the element's
 * own tag, while m_AttributesInitialized is false, reads its attributes, and every other event
 * goes to BasicSAXDelegate. Absent attributes keep the Stroke defaults.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class StrokeSAX
extends BasicSAXDelegate
{
	private String m_Tag;

	public StrokeSAX() {
		this("Stroke");
	}

	public StrokeSAX(String tag) {
		super();
		m_Tag = tag;
		setStroke(new Stroke());
	}

	public String getTag() {
		return m_Tag;
	}
	protected Stroke m_Stroke;

	protected void setStroke(Stroke value) {
		m_Stroke = value;
	}

	public Object getObject() {
		return m_Stroke;
	}

	protected void doStart(String uri, Attributes attributes) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(attributes);
		} else {
			super.doStart(uri, attributes);
		}
	}

	protected void initAttributes(Attributes attributes) {
		String sWidth = attributes.getValue("width");
		if (sWidth != null) {
			// A width that is not a float makes Float.parseFloat throw NumberFormatException out
			// of this method; the same holds for miter-limit.
			m_Stroke.setWidth(Float.parseFloat(sWidth));
		}
		String sCap = attributes.getValue("cap");
		if (sCap != null) {
			// Cap is parsed as an int. Text ending in "pt" has its number multiplied by 1440 / 72,
			// which is 20, so "3pt" becomes 60. Any other unparsable text stores 0, and only a bad
			// "pt" value is logged.
			int iCap = 0;
			try {
				iCap = Integer.parseInt(sCap);
			} catch (NumberFormatException nfe) {
				if (sCap.endsWith("pt"))  {
					String substr;
					substr = sCap.substring(0, sCap.length() - 2).trim();
					try {
						iCap = Integer.parseInt(substr);
						iCap *= 1440 / 72;
					} catch (NumberFormatException nfek) {
						m_Log.error("Can't process Cap : " + attributes.getValue("cap"));
					}
				}
			}
			m_Stroke.setCap(iCap);
		}
		// The join is read from the attribute "type", with the same int and "pt" handling as cap.
		String sType = attributes.getValue("type");
		if (sType != null) {
			int iJoin = 0;
			try {
				iJoin = Integer.parseInt(sType);
			} catch (NumberFormatException nfe) {
				if (sType.endsWith("pt"))  {
					String substr;
					substr = sType.substring(0, sType.length() - 2).trim();
					try {
						iJoin = Integer.parseInt(substr);
						iJoin *= 1440 / 72;
					} catch (NumberFormatException nfek) {
						m_Log.error("Can't process Join : " + attributes.getValue("type"));
					}
				}
			}
			m_Stroke.setJoin(iJoin);
		}
		String sMiterLimit = attributes.getValue("miter-limit");
		if (sMiterLimit != null) {
			m_Stroke.setMiterLimit(Float.parseFloat(sMiterLimit));
		}
		super.initAttributes(attributes);
	}

	protected void doEnd(String uri) {
		super.doEnd(uri);
	}
}
