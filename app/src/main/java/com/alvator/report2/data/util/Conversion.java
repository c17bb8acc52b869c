package com.alvator.report2.data.util;

import com.alvator.arch.ElxLoggerJ;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Conversion {

	public static int sizeOfArray(Object object) {
		// -1 marks any value that is not a byte array, including null.
		int size = -1;
		if (object instanceof byte[]) {
			size = ((byte[]) object).length;
		}
		return size;
	}

	public static boolean toboolean(Object value) {
		// These casts throw ClassCastException for a wrong type and NullPointerException for null.
		return ((Boolean) value).booleanValue();
	}

	public static short toshort(Object value) {
		// shortValue keeps only the low 16 bits: 70000 gives 4464 (70000 - 65536).
		return ((Number) value).shortValue();
	}

	public static int toint(Object value) {
		// Fractions are truncated toward zero: 2.9 gives 2, -2.9 gives -2.
		return ((Number) value).intValue();
	}

	public static long tolong(Object value) {
		return ((Number) value).longValue();
	}

	public static float tofloat(Object value) {
		return ((Number) value).floatValue();
	}

	public static double todouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		else if (value instanceof String) {
			// Unparseable text throws NumberFormatException here rather than falling through to
			// the 0.0 fallback.
			return Double.parseDouble((String) value);
		}
		else if (value instanceof char[]) {
			return Double.parseDouble(new String((char[]) value));
		}
		// A null value throws NullPointerException here at getClass(), before the warning is
		// logged.
		m_Log.warn("Expected a Number, got " + value + " of type " + value.getClass().getName());
		return 0.0d;
	}

	public static String toHexString(Object value) {
		// Negative values show two's complement over 64 bits: -1 gives sixteen 'f' characters.
		return Long.toHexString(((Number) value).longValue());
	}

	public static String toBinaryString(Object value) {
		return Long.toBinaryString(((Number) value).longValue());
	}

	public static String toOctalString(Object value) {
		return Long.toOctalString(((Number) value).longValue());
	}

	public static Date toDate(String target, String formatString) {
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern(formatString);
			// Any failure, including a bad pattern or null input, is caught below and turned into
			// null.
			return new Date(formatter.parseMillis(target));
		}
		catch (Exception e) {
			return null;
		}
	}

	public static Short toShort(short value) {
		return value;
	}

	public static Integer toInteger(int value) {
		return value;
	}

	public static Long toLong(long value) {
		return value;
	}

	public static Float toFloat(float value) {
		return new Float(value);
	}

	public static Double toDouble(double value) {
		return new Double(value);
	}

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Conversion.class);
}
