/*
 * Multiplies the longValue of each Number input into a running product that starts at 1, and
 * reports it as LONG. Non-numbers and nulls are skipped. Fractions are truncated first, so 2.9
 * counts as 2, and overflow wraps as Java long arithmetic does.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class LongProduct implements Function {

	public Object clone() {
		return new LongProduct();
	}

	public String getName() {
		return "LongProduct";
	}

	public void update(Object value) {
		if (value instanceof Number)
			m_Value *= (((Number)value).longValue());
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Number)
				m_Value *= (((Number)values[i]).longValue());
	}

	public Object getResult() {
		return m_Value;
	}

	public String getResultName(String dataName) {
		return "Product(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.LONG;
	}
	
	public void reset() {
		// Resets to 1, the identity for multiplication; with no inputs the result is 1, not 0 or
		// null.
		m_Value = 1;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private long m_Value = 1;
}
