/*
 * Formats values given on a 0 to 100 scale by dividing them by 100 before delegating to a percent
 * formatter, so 50 prints as 50% rather than 5000%. Parsing is unsupported and throws.
 */
package com.alvator.util.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class Percent100FormatWrapper extends NumberFormat {
	/**
	 * Held by reference, so later configuration of the parent still applies here.
	 */
	private NumberFormat m_Parent;

	public Percent100FormatWrapper(NumberFormat parent) {
		m_Parent = parent;
	}

	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		return m_Parent.format(number / 100.0, toAppendTo, pos);
	}

	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		// The long becomes a double before dividing, so 250 gives 2.5, not 2.
		return m_Parent.format(number / 100.0, toAppendTo, pos);
	}

	public Number parse(String text, ParsePosition parsePosition) {
		throw new UnsupportedOperationException("Can't parse with the Percent100FormatWrapper");
	}
}
