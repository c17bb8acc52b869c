/*
 * Shared default lengths of dash segments and gaps, both set to 8.
 */
package com.alvator.report2.physical;

public interface PhysicalConstants {

	public static final int DEFAULT_DASH_SEGMENT_LENGTH = 8;
	public static final int DEFAULT_DASH_GAP_LENGTH = 8;
	
}
