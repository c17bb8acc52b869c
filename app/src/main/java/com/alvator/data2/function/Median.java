/*
 * Collects every Number input and, when the result is asked for, sorts them by double value and
 * returns the middle value as a Double. For an even count it returns the mean of the two middle
 * values, and with no numbers it returns null.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Median implements Function {

	public Object clone() {
		return new Median();
	}

	public String getName() {
		return "Median";
	}

	public void update(Object value) {
		if (value instanceof Number)
			m_Values.add((Number)value);
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof Number)
				m_Values.add((Number)values[i]);
	}

	public Object getResult() {
		// Sorts in place on each call, because updates append values in arrival order and leave
		// the list unsorted.
		Collections.sort(m_Values, new NumberComparator());
		
		int size = m_Values.size();
		if (size == 0)
			return null;
		// Odd size: with 5 values the median is at index 2. Even size: for 1, 3, 5, 9 the two
		// middle values are at indexes 1 and 2, giving (3 + 5) / 2 = 4.0.
		if ((size & 1) == 1)
			return m_Values.get(size / 2).doubleValue();
		else {
			int index = size / 2;
			return (m_Values.get(index - 1).doubleValue() + m_Values.get(index).doubleValue()) / 2;
		}
	}

	public String getResultName(String dataName) {
		return "Median(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.DOUBLE;
	}
	
	public void reset() {
		m_Values.clear();
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	/**
	 * Holds every accepted value until reset, so memory grows with the number of inputs.
	 */
	private List<Number> m_Values = new ArrayList<Number>();

	/**
	 * Compares by doubleValue, so Integer, Long and Double values sort together. NaN is neither
	 * greater nor smaller than anything, so it compares equal to every value.
	 */
	private static class NumberComparator implements Comparator<Number> {
		public int compare(Number n1, Number n2) {
			double v1 = n1.doubleValue();
			double v2 = n2.doubleValue();
			if (v1 > v2)
				return 1;
			else if (v1 < v2)
				return -1;
			else
				return 0;
		}
	}
}
