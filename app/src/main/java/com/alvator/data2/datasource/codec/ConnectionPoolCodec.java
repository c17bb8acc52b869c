/*
 * Reads and writes a "connection-pool" child as a "Connection Pool" DataStore. Nine attributes are
 * carried. file-url is keyed by FILE_URL, and the rest use JDBC_ property keys that JDBCCodec and
 * JDBCJNDICodec also use. A setting shared by these codecs, such as JDBC_TableName, therefore has
 * the same property name in each.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class ConnectionPoolCodec implements DataStoreCodec
    {


    public ConnectionPoolCodec()
        {
        }

    @Override
    public DataStore buildDataStore( Element element )
        {
        DataStore store = new DataStore( "Connection Pool" );

        // If the connection-pool child is absent, the store comes back with none of the nine
        // properties set.
        Element child = element.getChild( "connection-pool", Data2Constants.NS_DATASOURCE );
        if (child != null)
            {
            // FILE_URL is "file-url", so the property key and the attribute name are the same
            // string.
            store.setProperty( FILE_URL, child.getAttributeValue( "file-url" ) );
            // These five are stored as read and may be null. The four that follow go through
            // notNull and are always set.
            store.setProperty( "JDBC_Append", child.getAttributeValue( "append" ) );
            store.setProperty( "JDBC_Dialect", child.getAttributeValue( "dialect" ) );
            store.setProperty( "JDBC_Exists", child.getAttributeValue( "exists" ) );
            store.setProperty( "JDBC_TableName", child.getAttributeValue( "table" ) );
            // For example, an element with no auto-commit attribute leaves JDBC_AutoCommit as ""
            // rather than null.
            store.setProperty( "JDBC_AutoCommit", notNull( child.getAttributeValue( "auto-commit" ) ) );
            store.setProperty( "JDBC_UpdateInsert", notNull( child.getAttributeValue( "update-insert" ) ) );
            store.setProperty( "JDBC_ReturnKeys", notNull( child.getAttributeValue( "return-keys" ) ) );
            store.setProperty( "JDBC_ErrorStoreURL", notNull( child.getAttributeValue( "error-store-url" ) ) );
            }

        return store;
        }

    @Override
    public Element buildElement( Node dataStore )
        {
        Element child = new Element( "connection-pool", Data2Constants.NS_DATASOURCE );

        // Every attribute is written, with "" for an unset property. Attributes are matched by
        // name, so writing dialect before append does not affect reading.
        child.setAttribute( "file-url", notNull( dataStore.getUserProperty( FILE_URL ) ) );
        child.setAttribute( "dialect", notNull( dataStore.getUserProperty( "JDBC_Dialect" ) ) );
        child.setAttribute( "append", notNull( dataStore.getUserProperty( "JDBC_Append" ) ) );
        child.setAttribute( "exists", notNull( dataStore.getUserProperty( "JDBC_Exists" ) ) );
        child.setAttribute( "table", notNull( dataStore.getUserProperty( "JDBC_TableName" ) ) );
        child.setAttribute( "auto-commit", notNull( dataStore.getUserProperty( "JDBC_AutoCommit" ) ) );
        child.setAttribute( "update-insert", notNull( dataStore.getUserProperty( "JDBC_UpdateInsert" ) ) );
        child.setAttribute( "return-keys", notNull( dataStore.getUserProperty( "JDBC_ReturnKeys" ) ) );
        child.setAttribute( "error-store-url", notNull( dataStore.getUserProperty( "JDBC_ErrorStoreURL" ) ) );

        return child;
        }

    /**
     * Private null-to-empty helper, applied on both the read and the write path.
     */
    private String notNull( String value )
        {

        if (value == null)
            {
            value = "";
            }

        return value;
        }

    /* public data */
    public static final String FILE_URL = "file-url";
    }

// eof
