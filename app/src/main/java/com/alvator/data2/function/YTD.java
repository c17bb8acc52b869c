package com.alvator.data2.function;

import java.util.Calendar;
import java.util.Date;

/**
 * Year to date: sums the column over records dated in the current year, up to now.
 */
public class YTD extends FilteredDateSumFunction {

	public Object clone() {
		return new YTD();
	}

	public String getName() {
		return "YTD";
	}

	public String getResultName(String dataName) {
		return "YTD(" + dataName + ")";
	}

	public boolean valid(Date date) {
		return inPeriod(date, m_CurrentDate, Calendar.YEAR);
	}

	/**
	 * True where date falls in the same period as now (the same year, or the same month of the
	 * same year, by field) and not after now.
	 */
	static boolean inPeriod(Date date, Date now, int field) {
		if (date == null || date.after(now)) return false;
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(now);
		if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) return false;
		return field == Calendar.YEAR || c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}
}
