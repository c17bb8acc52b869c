/*
 * Implements IDataSource with a schema and no data: name, description and adapter lookups return
 * null, and the parameter list is empty.
 */
package com.alvator.data2.output.jdbc;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.Collections;
import java.util.List;

/**
 * A data source that only supplies a schema and never pushes any data.
 */
public class ErrorSource implements IDataSource {
	public ErrorSource(DataSchema schema) {
		m_Schema = schema;
	}

    @Override
    public <T> T getAdapter(Class<T> adapter) {
    	return null;
    }

	@Override
    public String getDescription() {
	    return null;
    }

	@Override
    public String getName() {
	    return null;
    }

	@Override
    public List<Parameter> getParameters() {
	    return Collections.emptyList();
    }

	@Override
    public DataSchema getSchema() {
	    return m_Schema;
    }

	@Override
    public String getType() {
	    return "ErrorSource";
    }

	/**
	 * Deliberately empty, so a listener gets no rows from this source; only the schema passed to
	 * the constructor is exposed.
	 */
	@Override
    public void pushTo(PushContext context, DataListener listener) {
    }
		    
    private DataSchema m_Schema;
}
