/*
 * Filter that accepts every record without reading it; the name and value given to the constructor
 * are only stored and handed back through the getters, and the schema and parameter hooks do
 * nothing.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * Everything is accepted.
 */
public class NoneFilter implements Filter {
	public final static String TYPE = "None";
	
	protected final String m_Name;
	protected final String m_Value;

	/**
	 * Create an empty filter.
	 */
	public NoneFilter(final String name, String value) {
		m_Name = name;
		m_Value = value;
	}

	public String getName() {
		return m_Name;
	}
	
	public String getType() {
		return TYPE;
	}

	public String getValue() {
		return m_Value;
	}
	
	public void buildParameters(ArgumentMap defaults) {
	}

	public void setSchema(PushContext parent, DataSchema schema) {
	}

	/**
	 * No column is looked up, so this holds whether or not setSchema has run.
	 */
	public boolean accept(DataRecord record) {
		return true;
    }
}
