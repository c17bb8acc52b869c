package com.alvator.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date formatting: Apache Commons Lang's FastDateFormat, whose static factories
 * (getDateTimeInstance, getTimeInstance, ...) serve through this name.
 */
@SuppressWarnings("serial")
public class FastDateFormat extends org.apache.commons.lang3.time.FastDateFormat
{
	protected FastDateFormat(String pattern, TimeZone timeZone, Locale locale)
	{
		super(pattern, timeZone, locale);
	}
}
