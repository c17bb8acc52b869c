/*
 * Turns numbers, currency, percentages and dates into text, and pads or truncates strings to a
 * fixed width. The overloads without a locale reconfigure three shared default-locale
 * DecimalFormat fields, so their settings carry over from one call to the next. The locale
 * overloads build a fresh format on each call. Date formats and parsed locales are cached by key
 * within this instance.
 */
package com.alvator.report2.js;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Format is a convenience class to provide formatting functions
 * for numbers and dates.
 */
public class Format 
{
	/**
	 * Field initializers have already run here, so the shared formats exist. The number format's
	 * symbols, with NaN replaced, are also copied onto the currency and percent formats.
	 */
	public Format()
	{
		DecimalFormatSymbols dfs = m_NumberFormat.getDecimalFormatSymbols();
		dfs.setNaN("NaN");
		m_NumberFormat.setDecimalFormatSymbols(dfs);
		m_CurrencyFormat.setDecimalFormatSymbols(dfs);
		m_PercentFormat.setDecimalFormatSymbols(dfs);
	}
	/**
	 * Pad left aligned, truncate if too long.
	 * @param s the string to pad
	 * @param width the field (padded) width
	 */
	public String padLeftAligned(String s, int width)
	{
		int len = s.length();
		// Truncation keeps the leftmost characters; otherwise spaces go on the right, e.g. "abc"
		// at width 5 gives "abc  ".
		if (len > width)
			return s.substring(0, width);
		else if (len == width)
			return s;
		else
			return s + spaces(width - len);
	}
	/**
	 * Pad right aligned, truncate if too long.
	 * @param s the string to pad
	 * @param width the field (padded) width
	 */
	public String padRightAligned(String s, int width)
	{
		int len = s.length();
		if (len > width)
			return s.substring(0, width);
		else if (len == width)
			return s;
		else
			return spaces(width - len) + s;
	}
	/**
	 * Pad center aligned, truncate if too long
	 * @param s the string to pad
	 * @param width the field (padded) width
	 */
	public String padCenterAligned(String s, int width)
	{
		int len = s.length();
		if (len > width)
		{
			// Overlong text is trimmed from both ends, with the odd extra character dropped on the
			// right: "abcdef" at width 3 gives offset 1 and "bcd".
			int offset = (len - width) / 2;
			return s.substring(offset, offset + width);
		}
		else if (len == width)
			return s;
		else
		{
			// The odd leftover space goes on the right: "ab" at width 5 gives offset 1, so one
			// space before and two after.
			int offset = (width - len) / 2;
			return spaces(offset) + s + spaces(width - offset - len);
		}
	}
	public String spaces(int count)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(' ');
		return sb.toString();
	}
	/**
	 * Null formats as empty text; any value that is neither a Number nor a Date throws a
	 * RuntimeException naming its class.
	 */
	public String format(Object val, String format)
	{
		if (val == null)
			return "";
		else if (val instanceof Number)
			return formatNumber((Number)val, format);
		else if (val instanceof Date)
			return formatDate((Date)val, format);
		else
			throw new RuntimeException("format(" + val.getClass().getName() + "," + format + ") expected Number or Date");			
	}
	public String formatNumber(Number val, int decimals)
	{
		// Mutates the shared format, so these settings persist after the call. Equal minimum and
		// maximum force exactly decimals digits, e.g. 2.5 with 2 gives "2.50".
		m_NumberFormat.setMinimumFractionDigits(decimals);
		m_NumberFormat.setMaximumFractionDigits(decimals);
		m_NumberFormat.setDecimalSeparatorAlwaysShown(decimals > 0);
		return m_NumberFormat.format(val);
	}
	public String formatNumber(Number val, int decimals, String locale)
	{
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(getLocale(locale));
        df.setMinimumFractionDigits(decimals);
        df.setMaximumFractionDigits(decimals);
        df.setDecimalSeparatorAlwaysShown(decimals > 0);
		configNaN(df);
        return df.format(val);
	}
	public String formatNumber(Number val, String format)
	{
		// These two patterns are handled by hand. The value is divided by 1000 and truncated
		// toward zero, so 1999 gives "1K" and -1500 gives "-1K".
		if (format.equals("#,K") || format.equals("#0,K"))
		{
			int kilo = 	(int)(val.doubleValue() / 1000);
			// Below a thousand, "#0,K" gives "0K" while "#,K" gives just "K"; the two are told
			// apart by pattern length.
			if (kilo == 0)
				if (format.length() > 3)
					return "0K";
				else
					return "K";
			return kilo + "K";
		}
		DecimalFormat df = new DecimalFormat(format);
		configNaN(df);
		return df.format(val);
	}
	public String formatCurrency(Number val)
	{
		return m_CurrencyFormat.format(val);
	}
	public String formatCurrency(Number val, String locale)
	{
		return NumberFormat.getCurrencyInstance(getLocale(locale)).format(val);
	}
	public String formatPercent(Number val, int decimals)
	{
		// Percent formats multiply by 100, so 0.125 with one decimal gives "12.5%". Like
		// formatNumber, this changes a shared format.
		m_PercentFormat.setMinimumFractionDigits(decimals);
		m_PercentFormat.setMaximumFractionDigits(decimals);
		m_PercentFormat.setDecimalSeparatorAlwaysShown(decimals > 0);
		return m_PercentFormat.format(val);
	}
	public String formatPercent(Number val, String locale, int decimals)
	{
		DecimalFormat df = (DecimalFormat) NumberFormat.getPercentInstance(getLocale(locale));
        df.setMinimumFractionDigits(decimals);
        df.setMaximumFractionDigits(decimals);
        df.setDecimalSeparatorAlwaysShown(decimals > 0);
		configNaN(df);
        return df.format(val);
	}
	public String formatDate(Date val, String format)
	{
		// The cache is keyed by the bare pattern, while the locale overload keys on
		// "pattern:locale" in the same map.
		SimpleDateFormat sdf = m_DateFormats.get(format);
		if (sdf == null)
		{
			sdf = new SimpleDateFormat(format);
			m_DateFormats.put(format, sdf);
		}
	    return sdf.format(val);
	}
	public String formatDate(Date val, String format, String locale)
	{
		String name = format + ':' + locale;
		SimpleDateFormat sdf = m_DateFormats.get(name);
		if (sdf == null)
		{
			sdf = new SimpleDateFormat(format, getLocale(locale));
			m_DateFormats.put(name, sdf);
		}
		return sdf.format(val);
	}
	private Locale getLocale(String name)
	{
		Locale locale = m_Locales.get(name);
		if (locale == null)
		{
			int len = name.length();
			// Reads fixed positions and skips the separator characters: "en_US" gives language
			// "en" and country "US". "fr" gives a language only, and anything past the eighth
			// character is ignored.
			String language = (len >= 2) ? name.substring(0, 2) : "";
			String country = (len >= 5) ? name.substring(3, 5) : "";
			String variant = (len >= 8) ? name.substring(6, 8) : "";
			locale = new Locale(language, country, variant);
			m_Locales.put(name, locale);
		}
		return locale;
	}
	private void configNaN(DecimalFormat df)
	{
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setNaN("NaN");
		df.setDecimalFormatSymbols(dfs);
	}
	private Map<String,Locale> m_Locales = new HashMap<String,Locale>();
	private Map<String,SimpleDateFormat> m_DateFormats = new HashMap<String,SimpleDateFormat>();
	private DecimalFormat m_NumberFormat = (DecimalFormat) NumberFormat.getNumberInstance();
	private DecimalFormat m_CurrencyFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
	private DecimalFormat m_PercentFormat = (DecimalFormat) NumberFormat.getPercentInstance();
}
