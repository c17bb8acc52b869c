/*
 * Accepts records whose chosen column holds null; setSchema resolves the column name to an index
 * once per schema, and accept then reads only that index.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * Accepts a record if the value of a specified column is null.
 */
public class NullFilter implements Filter {
	public final static String TYPE = "Null";
	
	protected final String m_Name;
	/**
	 * Stays at 0 until setSchema runs, so setSchema must come before accept.
	 */
	protected int m_Index;

	/**
	 * Create a null filter.
	 */
	public NullFilter(String columnName) {
		m_Name = columnName;
	}

	public String getName() {
		return m_Name;
	}
	
	public String getType() {
		return TYPE;
	}

	public String getValue() {
		return "";
	}
	
	public void buildParameters(ArgumentMap defaults) {
	}

	public void setSchema(PushContext parent, DataSchema schema) {
		m_Index = schema.getColumnIndex(m_Name);
	}

	public boolean accept(DataRecord record) {
	    // A column missing from the schema yields a negative index, and then every record passes.
	    if (m_Index < 0) return true;
	    return record.getData(m_Index) == null;
    }
}
