/*
 * Keeps non-null values in a HashSet and returns its size. Sameness follows equals and hashCode,
 * so Integer 1 and Long 1 count as two values. For example, inputs "a", "a", null, "b" give 2.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the different non-null values fed.
 */
public class CountDistinct implements Function {

	public Object clone() {
		return new CountDistinct();
	}

	public String getName() {
		return "CountDistinct";
	}

	public void update(Object value) {
		if (value != null)
			m_Values.add(value);
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			update(values[i]);
	}

	public Object getResult() {
		// The cast makes the boxed result a Long, matching the LONG result type.
		return (long)m_Values.size();
	}

	public String getResultName(String dataName) {
		return "CountDistinct(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.LONG;
	}

	public void reset() {
		m_Values.clear();
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private Set<Object> m_Values = new HashSet<Object>();
}
