/*
 * Base type for the connection child of an SQL node: subclasses report the parameters they
 * reference and build a JDBCConnector for a push, while null user properties are stored as empty
 * strings.
 */
package com.alvator.data2.datasource.processor.sql;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.jdbc.JDBCConnector;

public abstract class ConnectorNode
    extends Node
{   
    // description
    
    public abstract void buildParameters(ArgumentMap amap);
    
    /**
     * SQLDataListener.startData calls this with the push context and opens its connection from the
     * result; SQLPoolNode substitutes that context into its stored properties.
     */
    public abstract JDBCConnector getConnector(PushContext context);
    
    // implementation

    @Override
    public void setUserProperty(String key, String value)
    {
     // never put null in userprops
        if (value != null) {
            super.setUserProperty(key, value);
        } else {
        // treat null as an empty string
            super.setUserProperty(key, "");
        }
    }
    
}
