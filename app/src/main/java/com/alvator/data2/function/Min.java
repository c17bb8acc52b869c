/*
 * Keeps the smallest Comparable value seen, judged by compareTo, and returns it with the input's
 * data type. Nulls and non-Comparable inputs are skipped, so with no usable input the result is
 * null.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Min implements Function {

	public Object clone() {
		return new Min();
	}

	public String getName() {
		return "Min";
	}

	public void update(Object value) {
		if (value instanceof Comparable) {
			if (m_Min == null)
				m_Min = (Comparable)value;
			else if (m_Min.compareTo(value) > 0)
				m_Min = (Comparable)value;
		}
			
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Comparable) {
				if (m_Min == null)
					m_Min = (Comparable)values[i];
				else if (m_Min.compareTo(values[i]) > 0)
					m_Min = (Comparable)values[i];
			}
	}

	public Object getResult() {
		return m_Min;
	}

	public String getResultName(String dataName) {
		return "Min(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return dataType;
	}
	
	public void reset() {
		m_Min = null;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private Comparable m_Min;
}
