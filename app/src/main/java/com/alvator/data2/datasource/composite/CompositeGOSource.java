/*
 * Wraps one data source inside a composite and delegates every call to it. The exception is
 * pushTo, which first runs the owning composite's script through initScript, so a script error
 * aborts the push before the wrapped source produces anything.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.List;

public class CompositeGOSource implements IDataSource {

    public CompositeGOSource( CompositeDataSource owner, IDataSource source )
    {
        m_Owner = owner;
        m_DataSource = source;
    }
    
    public <T> T getAdapter( Class<T> type )
    {
        // Delegates entirely, so this wrapper itself is never returned as an adapter.
        return type.cast( m_DataSource.getAdapter( type ) );
    }

    public String getDescription() {
        return m_DataSource.getDescription();
    }

    public String getName() {
        return m_DataSource.getName();
    }

    public List<Parameter> getParameters() {
        return m_DataSource.getParameters();
    }

    public DataSchema getSchema() {
        return m_DataSource.getSchema();
    }

    public String getType() {
        return m_DataSource.getType();
    }

    public void pushTo(PushContext context, DataListener listener) {
        m_Owner.initScript( context );
        m_DataSource.pushTo( context, listener );
    }
    
    private CompositeDataSource m_Owner;
    private IDataSource m_DataSource;
}
