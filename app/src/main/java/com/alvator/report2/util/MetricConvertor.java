/*
 * Converts between twips and points at 20 twips per point, truncating toward zero when the result
 * has a fraction.
 */
package com.alvator.report2.util;

public final class MetricConvertor
{
	final static int TWIPS_PER_POINT = 20;
	/**
	 * 1440 twips per inch, from 72 points per inch.
	 */
	final static int TWIPS_PER_INCH = 72 * TWIPS_PER_POINT;
	final static int TWIPS_PER_CM = 567;
	final static int PIXEL_PER_INCH = 72;

	public static int twipToPoint(int twips) {
		return twips/TWIPS_PER_POINT;
	} /* twipToPoint */

	public static int twipToPoint(String twips) {
		// Parses as a double first, so "30" gives 1.5 and is cut to 1; a null or non-numeric
		// string throws.
		return (int) (Double.valueOf(twips)/TWIPS_PER_POINT);
	} /* twipToPoint */
	
	public static int pointToTwip(int points) {
		return points * TWIPS_PER_POINT;
	} /* pointToTwip */

	public static int pointToTwip(String points) {
		return (int) (Double.valueOf(points) * TWIPS_PER_POINT);
	} /* pointToTwip */
	
	public static String pointToTwipString(int points) {
		return Integer.toString(points * TWIPS_PER_POINT);
	}
}
