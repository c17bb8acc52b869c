/*
 * Reads a swf-format element, or one under a tag the caller names, into a new SWFFormat made in
 * the constructor. The constructor also passes that object to the base class through
 * setAbstractFormat, so both fill the same object. The first start tag matching m_Tag, while
 * m_AttributesInitialized is false, goes to initAttributes. Every other start and end event is
 * handed to the base class. getObject returns the filled SWFFormat.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class SWFFormatSAX
extends AbstractFormatSAX
{
	private String m_Tag;

	public SWFFormatSAX() {
		this("swf-format");
	}

	public SWFFormatSAX(String tag) {
		super();
		m_Tag = tag;
		setSWFFormat(new SWFFormat());
	}

	public String getTag() {
		return m_Tag;
	}
	protected SWFFormat m_SWFFormat;

	protected void setSWFFormat(SWFFormat value) {
		m_SWFFormat = value;
		setAbstractFormat(m_SWFFormat);
	}

	public Object getObject() {
		return m_SWFFormat;
	}

	protected void doStart(String uri, Attributes attributes) {
		if (!m_AttributesInitialized && uri.equals(m_Tag)) {
			initAttributes(attributes);
		} else {
			super.doStart(uri, attributes);
		}
	}

	protected void initAttributes(Attributes attributes) {
		m_SWFFormat.setPattern(attributes.getValue("pattern"));
		m_SWFFormat.setDecimalSeparatorTo(attributes.getValue("decimal-separator-to"));
		String swPrecision = attributes.getValue("precision");
		if (swPrecision != null) {
			int iPrecision = 0;
			try {
				iPrecision = Integer.parseInt(swPrecision);
			} catch (NumberFormatException nfe) {
				// If precision is not a plain integer but ends in "pt", the number before the
				// suffix is multiplied by 1440 / 72, which is 20 in integer arithmetic, so "12pt"
				// becomes 240. Any other unparsable text leaves 0, which is still stored.
				if (swPrecision.endsWith("pt"))  {
					String substr;
					substr = swPrecision.substring(0, swPrecision.length() - 2).trim();
					try {
						iPrecision = Integer.parseInt(substr);
						iPrecision *= 1440 / 72;
					} catch (NumberFormatException nfek) {
						m_Log.error("Can't process Precision : " + attributes.getValue("precision"));
					}
				}
			}
			m_SWFFormat.setPrecision(iPrecision);
		}
		m_SWFFormat.setRounding(attributes.getValue("rounding"));
		m_SWFFormat.setThousandsSeparatorTo(attributes.getValue("thousands-separator-to"));
		String swUseThousandsSeparator = attributes.getValue("use-thousands-separator");
		if (swUseThousandsSeparator != null) {
			// Only the exact, case-sensitive "Yes" gives TRUE and any other present value gives
			// FALSE. An absent attribute leaves the property untouched.
			m_SWFFormat.setUseThousandsSeparator("Yes".equals(swUseThousandsSeparator) ? Boolean.TRUE : Boolean.FALSE);
		}
		String swUseNegativeSign = attributes.getValue("use-negative-sign");
		if (swUseNegativeSign != null) {
			m_SWFFormat.setUseNegativeSign("Yes".equals(swUseNegativeSign) ? Boolean.TRUE : Boolean.FALSE);
		}
		m_SWFFormat.setAlignSymbol(attributes.getValue("align-symbol"));
		m_SWFFormat.setCurrencySymbol(attributes.getValue("currency-symbol"));
		super.initAttributes(attributes);
	}

	protected void doEnd(String uri) {
		super.doEnd(uri);
	}
}
