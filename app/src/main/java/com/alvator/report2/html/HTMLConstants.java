package com.alvator.report2.html;

/**
 * Interface <code>HTMLConstants</code> defines constants for HTML.  
 */
public interface HTMLConstants {
	/**
	 * Suffix appended to every numeric CSS offset written by the HTML renderers, e.g. 12 becomes
	 * "12px".
	 */
	public static final String UNITS = "px"; // pixels
}
