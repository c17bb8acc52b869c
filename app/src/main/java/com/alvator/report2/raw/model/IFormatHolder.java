/*
 * Gives an element's Locale and gets or sets its Format.
 */
package com.alvator.report2.raw.model;

import java.util.Locale;

public interface IFormatHolder {
	public Locale getLocale();
	public Format getFormat();
	public void setFormat(Format fmt);
}
