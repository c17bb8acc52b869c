/*
 * Connector that names a connection pool and a timeout, both kept as strings. getConnector
 * substitutes the push context into each before building a JDBCConnector.Pool, so either may hold
 * parameters.
 */
package com.alvator.data2.datasource.processor.sql;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.jdbc.JDBCConnector;

public class SQLPoolNode
    extends ConnectorNode
{
    public SQLPoolNode()
    {
        // intentionally empty
    }

    public SQLPoolNode(JDBCConnector.Pool pool)
    {
        // A null pool name is stored as an empty string by ConnectorNode.
        setUserProperty("pool", pool.pool);
        setUserProperty("timeout", String.valueOf(pool.timeout));
    }
    
    @Override
    public void buildParameters(ArgumentMap amap)
    {
        String value = getUserProperty("pool");
        // Only the pool name is scanned for parameters, not the timeout.
        amap.extractParameters(value);
    }

    @Override
    public JDBCConnector getConnector(PushContext context)
    {
        assert context != null;
        
        String uname = getUserProperty("pool");
        String sub = context.substitute(uname);
        
        JDBCConnector.Pool pool = new JDBCConnector.Pool();
        pool.pool = sub;
        
        uname = getUserProperty("timeout");
        sub = context.substitute(uname);
        try {
            // A timeout that is not a number after substitution, e.g. an empty string, leaves the
            // Pool's own default in place.
            pool.timeout = Long.valueOf(sub);
        } catch (NumberFormatException exception) {
            // keep the default timeout
        }
        return pool;
    }

}
