/*
 * Converts each non-null value to text with String.valueOf, keeps it in arrival order with
 * duplicates, and joins the list with ", " in getResult. The static join is shared with
 * CommaSeparatedSet. For example, inputs 1, null, "a", 1 give "1, a, 1".
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The non-null values fed, as text joined by ", " in the order they came.
 */
public class CommaSeparatedList implements Function {

	public Object clone() {
		return new CommaSeparatedList();
	}

	public String getName() {
		return "CommaSeparatedList";
	}

	public void update(Object value) {
		if (value != null)
			m_Values.add(String.valueOf(value));
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			update(values[i]);
	}

	public Object getResult() {
		// With nothing fed, joining the empty list gives an empty string, not null.
		return join(m_Values);
	}

	public String getResultName(String dataName) {
		return getName() + "(" + dataName + ")";
	}

	public DataType getResultType(DataType dataType) {
		return DataType.STRING;
	}

	public void reset() {
		m_Values.clear();
	}

	public boolean equals(Object obj) {
		if (obj == null) return false;
		return (obj.getClass() == getClass());
	}

	/**
	 * Package-private so that CommaSeparatedSet can join its values with the same separator.
	 */
	static String join(Collection<String> values) {
		return String.join(", ", values);
	}

	private List<String> m_Values = new ArrayList<String>();
}
