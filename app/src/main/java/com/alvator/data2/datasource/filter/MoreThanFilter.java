package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataRecord;

/**
 * Accepts a record if the value of a specified column compares greater than a specified value.
 */
public class MoreThanFilter extends ComparatorFilter {
	public final static String TYPE = "More Than";

	public MoreThanFilter(final String columnName, final String test) {
		super(columnName, test);
	}

	public String getType() {
		return TYPE;
	}

	public boolean accept(DataRecord record) {
		// A negative index (column not found) or no test value rejects every record.
		if (m_Index <0 || m_Test == null) return false;
		Object data = record.getData(m_Index);
		if (data == null) return false;
		if (!(data instanceof Comparable)) return false;
		// Numbers are widened to Double so they compare against the test value of the same type.
		Comparable point = ensureNumberIsDouble((Comparable) data);
	    // The test value is on the left, so a negative result means the record's value is greater.
	    return m_Test.compareTo(point) < 0;
    }
}
