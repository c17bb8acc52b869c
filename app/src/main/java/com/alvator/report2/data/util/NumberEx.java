/*
 * Rounds decimal numbers given as strings to a set number of places, choosing a BigDecimal
 * rounding mode from short string codes, and formats doubles as currency text. Both rounding
 * methods share one code-to-mode mapping and its fallback; the currency methods use either one
 * shared default-locale formatter or a new formatter per locale.
 */
package com.alvator.report2.data.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberEx {

    public static final String ROUND_HALF_UP = "r-h-u";
    public static final String ROUND_HALF_DOWN = "r-h-d";
    public static final String ROUND_HALF_EVEN = "r-h-e";
    public static final String ROUND_UP = "r-u";
    public static final String ROUND_CEILING = "r-c";
    public static final String ROUND_FLOOR = "r-f";

    /**
     * An unknown or null code yields ROUND_UNNECESSARY, so setScale then throws
     * ArithmeticException whenever digits would be dropped.
     */
    private static int roundType(String s) {
        if (ROUND_CEILING.equals(s)) return BigDecimal.ROUND_CEILING;
        if (ROUND_FLOOR.equals(s)) return BigDecimal.ROUND_FLOOR;
        if (ROUND_HALF_UP.equals(s)) return BigDecimal.ROUND_HALF_UP;
        if (ROUND_HALF_DOWN.equals(s)) return BigDecimal.ROUND_HALF_DOWN;
        if (ROUND_HALF_EVEN.equals(s)) return BigDecimal.ROUND_HALF_EVEN;
        if (ROUND_UP.equals(s)) return BigDecimal.ROUND_UP;
        return BigDecimal.ROUND_UNNECESSARY;
    }

    public static String roundString(String sRawNumber, int decimalPlaces, String rounding) {
        BigDecimal bigDecimal = new BigDecimal(sRawNumber);
        try {
            // Parsing sits outside the try, so a malformed string throws NumberFormatException to
            // the caller, but a failed setScale is only logged and the unscaled value kept:
            // ("2.345", 2, "x") gives "2.345", while "r-h-u" gives "2.35".
            bigDecimal = bigDecimal.setScale(decimalPlaces, roundType(rounding));
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return bigDecimal.toString();
    }

    public static double round(String sRawNumber, int decimalPlaces, String rounding) {
        BigDecimal bigDecimal = new BigDecimal(sRawNumber);
        try {
            bigDecimal = bigDecimal.setScale(decimalPlaces, roundType(rounding));
        }
        catch (Exception e) {
            System.err.println(e);
        }
        return bigDecimal.doubleValue();
    }

    /**
     * Shared by both default-locale methods; the minimum fraction digits a call sets stays on it
     * for later calls.
     */
    private static NumberFormat m_LocalCurrency = NumberFormat.getCurrencyInstance();

    public static String currency(double value)
    {
	m_LocalCurrency.setMinimumFractionDigits(2);
	return m_LocalCurrency.format(value);
    }
	
    public static String currency(double value, int digits, Locale locale)
    {
	NumberFormat currency = NumberFormat.getCurrencyInstance(locale);
	currency.setMinimumFractionDigits(digits);
	return currency.format(value);
    }
   
    public static String currency(double value, int digits)
    {
	m_LocalCurrency.setMinimumFractionDigits(digits);
	return m_LocalCurrency.format(value);
    }
}
