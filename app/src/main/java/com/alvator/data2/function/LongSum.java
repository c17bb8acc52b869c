/*
 * Adds the longValue of each Number input to a running total that starts at 0, and reports it as
 * LONG. Non-numbers are skipped and fractions are truncated, so 1.7 and 2 sum to 3. Overflow wraps
 * silently.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class LongSum implements Function {

	public Object clone() {
		return new LongSum();
	}

	public String getName() {
		return "LongSum";
	}

	public void update(Object value) {
		if (value instanceof Number)
			m_Value += ((Number)value).longValue();
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Number)
				m_Value += ((Number)values[i]).longValue();
	}

	public Object getResult() {
		return m_Value;
	}

	public String getResultName(String dataName) {
		return "Sum(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.LONG;
	}
	
	public void reset() {
		m_Value = 0;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private long m_Value;
}
