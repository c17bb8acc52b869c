/*
 * Passes data through unchanged: it keeps the first non-null value, reuses the data name as the
 * result name and keeps the input type. FunctionFactory returns it for a null name.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class NullFunction implements Function {

	public Object clone() {
		return new NullFunction();
	}

	public String getName() {
		return "NullFunction";
	}

	public void update(Object value) {
		// A null input leaves the value unset, so a later non-null value is still accepted.
		if (m_Value == null)
			m_Value = value;
	}

	public void update(Object[] values) {
		// Once a value is held, later arrays are ignored; within one array the first non-null
		// element wins.
		if (m_Value == null) {
			for (int i = 0; i < values.length; i++)
				if (values[i] != null) {
					m_Value = values[i];
					break;
				}
		}
	}

	public Object getResult() {
		return m_Value;
	}

	public String getResultName(String dataName) {
		return dataName;
	}

	public DataType getResultType(DataType dataType) {
		return dataType;
	}
	
	public void reset() {
		m_Value = null;
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	private Object m_Value;
}
