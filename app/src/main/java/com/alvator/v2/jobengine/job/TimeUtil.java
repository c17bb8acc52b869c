/*
 * Shared date and timestamp patterns with ready-made java.text and Joda formatters, plus a parser
 * that turns interval text such as "5 min" into milliseconds.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.arch.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtil
{
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final DateFormat DEFAULT_DATE_FORMATTER = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	public static final DateFormat DEFAULT_TIMESTAMP_FORMATTER = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);

	public static final DateTimeFormatter JodaDateFormatter =
		DateTimeFormat.forPattern(DEFAULT_DATE_FORMAT);
	public static final DateTimeFormatter JodaTimestampFormatter =
		DateTimeFormat.forPattern(DEFAULT_TIMESTAMP_FORMAT);

	/**
	 * Example: " 90s " trims to "90s", the number is 90 and unit "s" multiplies by 1000, giving
	 * 90000. "250" has no unit, so it means 250 ms. Text that does not match the whole pattern,
	 * such as "1.5h", "-3s" or "5 MIN", throws RuntimeException.
	 */
	public static long parseInterval(String interval)
	{
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile (INTERVAL_PATTERN);
		Matcher m = p.matcher (interval.trim());
		if (m.matches()) {
			long value = Long.parseLong(m.group (1));
			long mult = 1;
	
			if (StringUtil.notEmpty(m.group (2))) {
				mult = MULTIPLIERS.get (m.group (2)).longValue();
			}
			return value * mult;
		} else {
			throw new RuntimeException("Unable to parse interval=\""+interval+"\"");
		}
	}

	/**
	 * The unit is optional, case-sensitive and may follow the number after whitespace. Every
	 * alternative is a key of MULTIPLIERS, so a matched unit always finds its multiplier. Because
	 * matches() must consume the whole text, "5min" backtracks past "m" to "min".
	 */
	private static final String INTERVAL_PATTERN =
		"([0-9]+)\\s*(ms|s|m|h|d|sec|secs|second|seconds|min|mins|minute|minutes|hour|hours|day|days)?";
	private static final Map<String, Long> MULTIPLIERS =
		new HashMap<String, Long>();
	static {
		MULTIPLIERS.put ("ms", Long.valueOf (1));
		MULTIPLIERS.put ("s", Long.valueOf (1000));
		MULTIPLIERS.put ("m", Long.valueOf (1000*60));
		MULTIPLIERS.put ("h", Long.valueOf (1000*60*60));
		// 1000*60*60*24 is 86,400,000 ms per day; it is computed in int and fits.
		MULTIPLIERS.put ("d", Long.valueOf (1000*60*60*24));
		MULTIPLIERS.put ("sec", Long.valueOf (1000));
		MULTIPLIERS.put ("secs", Long.valueOf (1000));
		MULTIPLIERS.put ("second", Long.valueOf (1000));
		MULTIPLIERS.put ("seconds", Long.valueOf (1000));
		MULTIPLIERS.put ("min", Long.valueOf (1000*60));
		MULTIPLIERS.put ("mins", Long.valueOf (1000*60));
		MULTIPLIERS.put ("minute", Long.valueOf (1000*60));
		MULTIPLIERS.put ("minutes", Long.valueOf (1000*60));
		MULTIPLIERS.put ("hour", Long.valueOf (1000*60*60));
		MULTIPLIERS.put ("hours", Long.valueOf (1000*60*60));
		MULTIPLIERS.put ("day", Long.valueOf (1000*60*60*24));
		MULTIPLIERS.put ("days", Long.valueOf (1000*60*60*24));
	}
}
