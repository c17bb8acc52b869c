/*
 * Inverts another filter: every call except accept and getType is passed straight to the wrapped
 * filter, so its name, value, parameters and schema setup stay those of the wrapped one.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public class NotWrapper implements Filter {
	public final static String TYPE = "Not ";
	private Filter m_Filter;

	public NotWrapper(Filter wrapped) {
		m_Filter = wrapped;
	}

	public String getName() {
		return m_Filter.getName();
	}
	
	public String getType() {
		// Wrapping a filter whose type is "More Than" yields "Not More Than", the same text as
		// When.NOT_MORE_THAN.
		return TYPE + m_Filter.getType();
	}

	public String getValue() {
		return m_Filter.getValue();
	}
	
	public void buildParameters(ArgumentMap defaults) {
		m_Filter.buildParameters(defaults);
	}

	public void setSchema(PushContext parent, DataSchema schema) {
		m_Filter.setSchema(parent, schema);
	}

	public boolean accept(DataRecord record) {
		return !m_Filter.accept(record);
    }
	
	public Filter getWrappedFilter() {
		return m_Filter;
	}
}
