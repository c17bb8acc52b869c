package com.alvator.data2.function;

import java.util.Calendar;
import java.util.Date;

/**
 * Month to date: sums the column over records dated in the current month, up to now.
 */
public class MTD extends FilteredDateSumFunction {

	public Object clone() {
		return new MTD();
	}

	public String getName() {
		return "MTD";
	}

	public String getResultName(String dataName) {
		return "MTD(" + dataName + ")";
	}

	public boolean valid(Date date) {
		return YTD.inPeriod(date, m_CurrentDate, Calendar.MONTH);
	}
}
