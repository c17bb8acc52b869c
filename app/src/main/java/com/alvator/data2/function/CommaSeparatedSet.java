/*
 * Works like CommaSeparatedList, but stores the text in a LinkedHashSet, which drops repeats and
 * keeps first-seen order. For example, inputs "b", "a", "b", null give "b, a".
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The different non-null values fed, as text joined by ", " in the order first seen.
 */
public class CommaSeparatedSet implements Function {

	public Object clone() {
		return new CommaSeparatedSet();
	}

	public String getName() {
		return "CommaSeparatedSet";
	}

	public void update(Object value) {
		// Values are compared after String.valueOf, so Integer 1 and the string "1" count as the
		// same entry.
		if (value != null)
			m_Values.add(String.valueOf(value));
	}

	public void update(Object[] values) {
		for (int i = 0; i < values.length; i++)
			update(values[i]);
	}

	public Object getResult() {
		return CommaSeparatedList.join(m_Values);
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

	private Set<String> m_Values = new LinkedHashSet<String>();
}
