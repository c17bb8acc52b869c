package com.alvator.report2.data.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateEx {
	// =========================================================
	// PUBLIC FUNCTIONS
	// ---------------------------------------------------------
    /**
     * Returns the time difference between two dates in the given unit.
     *
     * @param startDate
     *            Date
     * @param endDate
     *            Date
     * @param unit
     *            String "H", "d", "M", "y", "m", "s", "S"
     * @return Long
     */
	public static Object diff(Object startDate, Object endDate, String unit) {
		// java.sql.Date is a subclass of Date, so the first check alone covers both types.
		if (((startDate instanceof Date) || (startDate instanceof java.sql.Date))
		    && ((endDate instanceof Date) || (endDate instanceof java.sql.Date))) {
			// The difference is end minus start, so it is negative when endDate comes first.
			long diff = ((Date) endDate).getTime() - ((Date) startDate).getTime();
			if (unit.equals("S")) {
				return new Long(diff);
			}
			else if (unit.equals("s")) {
				// Integer division rounds toward zero: -1500 ms gives -1 second.
				return new Long(diff / 1000l);
			}
			else if (unit.equals("m")) {
				return new Long(diff / 60000l);
			}
			else if (unit.equals("H")) {
				return new Long(diff / 3600000l);
			}
			else if (unit.equals("d")) {
				// Counts calendar days, ignoring the time of day: 23:00 to 01:00 the next day
				// gives 1.
				GregorianCalendar c = new GregorianCalendar();
				long elapsed = 0;
				c.setTime((Date) startDate);
				long startDay = c.get(Calendar.DAY_OF_YEAR);
				int startYear = c.get(Calendar.YEAR);
				c.setTime((Date) endDate);
				long endDay = c.get(Calendar.DAY_OF_YEAR);
				int endYear = c.get(Calendar.YEAR);
				if (endYear > startYear) {
					// add days in between
					for (int i = startYear; i < endYear; i++) {
						// The loop adds the length of every year from startYear up to endYear-1.
						// From Dec 31, 2019 to Jan 1, 2020 this is 365 + (1 - 365) = 1.
						if (c.isLeapYear(i)) {
							// leap year
							elapsed = elapsed + 366;
						}
						else {
							// 365 year
							elapsed = elapsed + 365l;
						}
					}
					// all days
					elapsed = (endDay - startDay) + elapsed;
				}
				else if (startYear > endYear) {
					// add days in between
					for (int i = endYear; i < startYear; i++) {
						if (c.isLeapYear(i)) {
							// leap year
							elapsed = elapsed + 366;
						}
						else {
							// 365 year
							elapsed = elapsed + 365;
						}
					}
					// all days
					elapsed = (endDay - startDay) - elapsed;
				}
				else { // same year
					elapsed = endDay - startDay;
				}
				return new Long(elapsed);
			}
			else if (unit.equals("M")) {
				// Counts month boundaries only. Jan 31 to Feb 1 gives 1, and 2019-11 to 2020-02
				// gives 12 + (1 - 10) = 3.
				Calendar c = new GregorianCalendar();
				int elapsed = 0;
				c.setTime((Date) startDate);
				long startMonth = c.get(Calendar.MONTH);
				int startYear = c.get(Calendar.YEAR);
				c.setTime((Date) endDate);
				long endMonth = c.get(Calendar.MONTH);
				int endYear = c.get(Calendar.YEAR);
				if (endYear > startYear) {
					// add months in between
					for (int i = startYear; i < endYear; i++) {
						// there are twelve months in a year
						elapsed = elapsed + 12;
					}
					// all months
					elapsed = (int)(endMonth - startMonth) + elapsed;
				}
				else if (startYear > endYear) {
					for (int i = endYear; i < startYear; i++) {
						// there are twelve months in a year
						elapsed = elapsed + 12;
					}
					// all months
					elapsed = (int)(endMonth - startMonth) - elapsed;
				}
				else { // same year
					elapsed = (int)(endMonth - startMonth);
				}
				return new Long(elapsed);
			}
			else if (unit.equals("y")) {
				// Counts year boundaries only: Dec 31 to Jan 1 of the next year gives 1.
				Calendar c = new GregorianCalendar();
				long elapsed = 0;
				c.setTime((Date) startDate);
				long startYear = c.get(Calendar.YEAR);
				c.setTime((Date) endDate);
				long endYear = c.get(Calendar.YEAR);
				elapsed = endYear - startYear;
				return new Long(elapsed);
			}
		}
		else {
			// A valid date with null gives null, as do two nulls. Other types give an error
			// string, not an exception.
			if (startDate == null || endDate == null) {
				return null;
			}
			else {
				return "Wrong data type for parameters.";
			}
		}
		// Two valid dates with an unknown unit also give this error string.
		return "Wrong data type for parameters.";
	}

    /**
     * Adds an amount in the given unit to a timestamp. I.e. January 15 + 10 days is
     * January 25. An unknown unit returns the date unchanged.
     *
     *
     * @param dateToAdjust
     *            Date
     * @param amountToAdd
     *            int
     * @param unit
     *            "H", "d", "M", "y", "m", "s", "S"
     * @return Date
     */
	public static Object add(Object dateToAdjust, int amountToAdd, String unit) {
		// Calendar.add rolls higher fields over, so Jan 31 + 1 month is clamped to the last day of
		// February.
		if ((dateToAdjust instanceof Date) || (dateToAdjust instanceof java.sql.Date)) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) dateToAdjust);
			if (unit.equals("S")) {
				c.add(Calendar.MILLISECOND, amountToAdd);
			}
			else if (unit.equals("s")) {
				c.add(Calendar.SECOND, amountToAdd);
			}
			else if (unit.equals("m")) {
				c.add(Calendar.MINUTE, amountToAdd);
			}
			else if (unit.equals("H")) {
				// HOUR is the 12-hour field, but add() still moves the instant by the full amount
				// of hours.
				c.add(Calendar.HOUR, amountToAdd);
			}
			else if (unit.equals("d")) {
				c.add(Calendar.DAY_OF_MONTH, amountToAdd);
			}
			else if (unit.equals("M")) {
				c.add(Calendar.MONTH, amountToAdd);
			}
			else if (unit.equals("y")) {
				c.add(Calendar.YEAR, amountToAdd);
			}
			else {
				return dateToAdjust;
			}
			return c.getTime();
		}
		else {
			if (dateToAdjust == null) {
				return null;
			}
			else {
				return "Wrong data type for parameters.";
			}
		}
	}

    /**
     * Returns the year of the date/timestamp. I.e. January 15, 2006 is 2006
     *
     * @param date
     *            Date
     * @return Object
     */
	public static Object year(Object date) {
		return getTimeField(date, Calendar.YEAR);
	}

    /**
     * Returns the quarter of the date/timestamp. I.e. January 15, 2006 is 1
     * April 15, 2006 is 2
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object quarter(Object date) {
		// A null date makes month() return null, and then null is returned. A
		// wrong type returns a string, and the cast throws ClassCastException.
		Number month = (Number) month(date);
		if (month == null) {
			return null;
		}
		int q = -1;
		if (month.intValue() >= 1 && month.intValue() <= 3) {
			q = 1;
		}
		else if (month.intValue() >= 4 && month.intValue() <= 6) {
			q = 2;
		}
		else if (month.intValue() >= 7 && month.intValue() <= 9) {
			q = 3;
		}
		else {
			q = 4;
		}
		return q;
	}

    /**
     * Returns the month of the date/timestamp. I.e. January 15, 2006 is 1
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object month(Object date) {
		Object field = getTimeField(date, Calendar.MONTH);
		// humans think months start with 1
		// Java's Calendar treats it as 0-11
		if (field instanceof Integer) {
			field = Integer.valueOf(((Integer) field).intValue() + 1);
		}
		return field;
	}

    /**
     * Returns the week of the date/timestamp. I.e. January 15, 2006 is 3
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object weekOfYear(Object date) {
		return getTimeField(date, Calendar.WEEK_OF_YEAR);
	}

    /**
     * Returns the weekOfMonth of the date/timestamp. I.e. January 15, 2006 is 3
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object weekOfMonth(Object date) {
		return getTimeField(date, Calendar.WEEK_OF_MONTH);
	}

    /**
     * Returns the day of the year for the date/timestamp. I.e. January 15, 2006
     * is 15
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object dayOfYear(Object date) {
		return getTimeField(date, Calendar.DAY_OF_YEAR);
	}

    /**
     * Returns the numeric day for the date/timestamp. I.e. January 15, 2006 is
     * 15
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object dayOfMonth(Object date) {
		return getTimeField(date, Calendar.DAY_OF_MONTH);
	}

    /**
     * Returns the day of the week of the date/timestamp as a number
     * (Calendar.DAY_OF_WEEK: Sunday = 1, Monday = 2 ... Saturday = 7).
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object dayOfWeek(Object date) {
		return getTimeField(date, Calendar.DAY_OF_WEEK);
	}

    /**
     * Returns the hour (0-23) for the date/timestamp. I.e. 8:00 pm is 20
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object hourOfDay(Object date) {
		return getTimeField(date, Calendar.HOUR_OF_DAY);
	}

    /**
     * Returns the hour (0-11) for the date/timestamp. I.e. 8:00 pm is 8
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object hour(Object date) {
		return getTimeField(date, Calendar.HOUR);
	}

    /**
     * Returns the minute for the date/timestamp. I.e. 8:15 pm is 15
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object minute(Object date) {
		return getTimeField(date, Calendar.MINUTE);
	}

    /**
     * Returns the second for the date/timestamp. I.e. 8:15:03 pm is 3
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object second(Object date) {
		return getTimeField(date, Calendar.SECOND);
	}

    /**
     * Returns the millisecond (0-999) for the date/timestamp.
     *
     * @param date
     *            Date
     * @return Integer
     */
	public static Object millisecond(Object date) {
		return getTimeField(date, Calendar.MILLISECOND);
	}

    /**
     * Current date and time.
     *
     * @return Date
     */
	public static Object now() {
		return new Date();
	}

	// date utility methods
	public static Object getTimeField(Object date, int field) {
		if ((date instanceof Date) || (date instanceof java.sql.Date)) {
			// Uses the default time zone and locale, so field values such as week of year depend
			// on them.
			Calendar c = Calendar.getInstance();
			c.setTime((Date) date);
			// The int result is autoboxed to Integer.
			return c.get(field);
		}
		else {
			if (date == null) {
				return null;
			}
			else {
				return "Wrong data type for parameters.";
			}
		}
	}

}
