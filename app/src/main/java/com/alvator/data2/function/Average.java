/*
 * Averages numeric inputs as doubles. update adds each Number to a running sum and count,
 * getResult divides the two, and reset clears both so the instance can be reused. For example,
 * inputs 2, "x", 4 give sum 6.0 and count 2, so the result is 3.0.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

/**
 * Mean of the numeric values; non-numeric entries are skipped, and with no numeric input the
 * result is null.
 */
public class Average implements Function {

	/**
	 * clone returns a fresh instance with zero sum and count; it does not copy the running totals.
	 */
	public Object clone() {
		return new Average();
	}

	public String getName() {
		return "Average";
	}

	public void update(Object value) {
		if (value instanceof Number) {
			m_Sum += ((Number)value).doubleValue();
			m_Count++;
		}
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			update(values[i]);
	}

	public Object getResult() {
		// A zero count returns null instead of dividing 0.0 by 0, which would give NaN.
		return m_Count == 0 ? null : (Object)(m_Sum / m_Count);
	}

	public String getResultName(String dataName) {
		return "Average(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.DOUBLE;
	}

	public void reset() {
		m_Sum = 0.0;
		m_Count = 0;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private double m_Sum;
	private long m_Count;
}
