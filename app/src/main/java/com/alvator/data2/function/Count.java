/*
 * Counts updates without looking at their contents: a single value adds one and an array adds its
 * length. getResult returns the running total and reset zeroes it. For example, null, "x" and an
 * array of three values give 4.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

/**
 * Counts the values fed, nulls included, so it counts records.
 */
public class Count implements Function {

	public Object clone() {
		return new Count();
	}

	public String getName() {
		return "Count";
	}

	public void update(Object value) {
		m_Count++;
	}

	public void update(Object[] values) {
		m_Count += values.length;
	}

	public Object getResult() {
		// The long total is boxed to a Long, matching the LONG result type.
		return m_Count;
	}

	public String getResultName(String dataName) {
		return "Count(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.LONG;
	}

	public void reset() {
		m_Count = 0;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private long m_Count;
}
