/*
 * Keeps the largest Comparable value seen, judged by compareTo, and returns it with the input's
 * data type. Nulls and non-Comparable inputs are skipped, so with no usable input the result is
 * null.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Max implements Function {

	public Object clone() {
		return new Max();
	}

	public String getName() {
		return "Max";
	}

	public void update(Object value) {
		if (value instanceof Comparable) {
			if (m_Max == null)
				m_Max = (Comparable)value;
			else if (m_Max.compareTo(value) < 0)
				m_Max = (Comparable)value;
		}
			
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Comparable) {
				if (m_Max == null)
					m_Max = (Comparable)values[i];
				else if (m_Max.compareTo(values[i]) < 0)
					m_Max = (Comparable)values[i];
			}
	}

	public Object getResult() {
		return m_Max;
	}

	public String getResultName(String dataName) {
		return "Max(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return dataType;
	}
	
	public void reset() {
		m_Max = null;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private Comparable m_Max;
}
