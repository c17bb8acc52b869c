/*
 * Each update appends its value, nulls included, to an internal list. getResult hands back a new
 * ArrayList copy of that list, and reset empties it for reuse.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers every value fed, nulls included, into a List.
 */
public class Collect implements Function {

	public Object clone() {
		return new Collect();
	}

	public String getName() {
		return "Collect";
	}

	public void update(Object value) {
		m_Values.add(value);
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			m_Values.add(values[i]);
	}

	public Object getResult() {
		// Because the result is a copy, later updates or a reset do not change a list that was
		// already returned.
		return new ArrayList<Object>(m_Values);
	}

	public String getResultName(String dataName) {
		return "Collect(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		// The list may hold values of any type, so the result type is UNKNOWN whatever the input
		// type is.
		return DataType.UNKNOWN;
	}

	public void reset() {
		m_Values.clear();
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private List<Object> m_Values = new ArrayList<Object>();
}
