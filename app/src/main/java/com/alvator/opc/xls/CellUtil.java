/*
 * Converts dates into spreadsheet serial numbers, counted as whole days from 1900 plus a fraction
 * for the time of day in the default time zone, and formats colours as ARGB hex. getTimestampValue
 * adds the date and time parts together.
 */
package com.alvator.opc.xls;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

public class CellUtil {
    public static double getTimeValue(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        final long hour = c.get(Calendar.HOUR_OF_DAY);
        final long minute = c.get(Calendar.MINUTE);
        final long sec = c.get(Calendar.SECOND);
        final long seconds = (hour * 60 + minute) * 60 + sec;
        // 18:00:00 is 64800 seconds, giving 0.75; milliseconds are ignored.
        return (double) seconds / 86400;
    }

    public static double getDateValue(final Date date) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        final long t1 = c.getTimeInMillis();
        c.set(Calendar.YEAR, 1900);
        c.set(Calendar.DAY_OF_YEAR, 1);
        final long t0 = c.getTimeInMillis();
        int days = 1;
        // The deprecated Date constructor counts years from 1900 and months from 0, so this is
        // 28 Feb 1900; each later date adds a day.
        if (date.after(at(0, 1, 28))) days++;
        // Rounding absorbs days of 23 or 25 hours across daylight-saving changes. 1 Jan 1900 gives
        // 0 + 1 = 1; 1 Mar 1900 is 59 days later, plus 1, plus 1 for passing the cutoff, giving
        // 61.
        return Math.round((t1 - t0) / 86400000.0) + days;
    }

    @SuppressWarnings("deprecation")
    private static Date at(final int year, final int month, final int date) {
        return new Date(year, month, date);
    }

    public static double getTimestampValue(final Date date) {
        return CellUtil.getDateValue(date) + CellUtil.getTimeValue(date);
    }

    public static String ARGB(final Color color) {
        // Opaque red gives "ffff0000".
        final StringBuilder sb = new StringBuilder();
        hex(sb, color.getAlpha());
        hex(sb, color.getRed());
        hex(sb, color.getGreen());
        hex(sb, color.getBlue());
        return sb.toString();
    }

    private static void hex(final StringBuilder sb, final int value) {
        if (value < 16) sb.append('0');
        sb.append(Integer.toHexString(value));
    }
}
