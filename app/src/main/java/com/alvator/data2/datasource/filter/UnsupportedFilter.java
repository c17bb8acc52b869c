/*
 * Placeholder filter that stores a name, a condition kind and condition text only to report them
 * back, with getType returning the kind as given; it accepts every record and ignores parameters
 * and schema.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * Accepts everything.
 */
public class UnsupportedFilter implements Filter {
	protected final String m_Name;
	protected final String m_When;
	protected final String m_Condition;

	public UnsupportedFilter(String name, String when, String condition) {
		m_Name = name;
		m_When = when;
		m_Condition = condition;
	}

	public String getName() {
		return m_Name;
	}

	public String getType() {
		return m_When;
	}

	public String getValue() {
		return m_Condition;
	}

	public void buildParameters(ArgumentMap defaults) {
	}

	public void setSchema(PushContext parent, DataSchema schema) {
	}

	/**
	 * The stored condition is never evaluated.
	 */
	public boolean accept(DataRecord record) {
		return true;
	}
}
