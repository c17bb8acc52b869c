/*
 * Keeps the most recent non-null value it has been given and reports it unchanged, with the
 * input's data type; reset clears it to null.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Last implements Function {
	@Override
	public Object clone() {
		return new Last();
	}

	@Override
	public String getName() {
		return "Last";
	}

	@Override
	public void update(Object value) {
		if (value != null)
			m_Last = value;
	}

	@Override
	public void update(Object[] values) {
		// Scans from the end, so the first non-null value found is the last one. For [a, b, null]
		// it stores b, and an array of only nulls keeps the earlier value.
		for (int i = values.length -1; i >= 0; i--)
			if (values[i] != null) {
				m_Last = values[i];
				break;
			}
	}

	@Override
	public Object getResult() {
		return m_Last;
	}

	@Override
	public String getResultName(String dataName) {
		return "Last(" + dataName + ")";
	}

	@Override
	public DataType getResultType(DataType dataType) {
		return dataType;
	}
	
	@Override
	public void reset() {
		m_Last = null;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private Object m_Last;
}
