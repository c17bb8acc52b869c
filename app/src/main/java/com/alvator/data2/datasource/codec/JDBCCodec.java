/*
 * Converts a "jdbc" child to a "JDBC" DataStore and back through twelve attributes. Eight are
 * connection and table settings (append, driver, dialect, exists, password, table, url, user).
 * Four are options (auto-commit, update-insert, return-keys, error-store-url). Each attribute maps
 * one-to-one to a JDBC_ property key. buildElement has to write every key that buildDataStore
 * reads, or the setting is lost across a save and load.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class JDBCCodec implements DataStoreCodec
{
    public JDBCCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "JDBC" );

        // Without a jdbc child, the returned store has no JDBC properties.
        Element jdbcElement = element.getChild( "jdbc", Data2Constants.NS_DATASOURCE );
        if (jdbcElement != null)
            {
            // These eight values are stored as read, so any missing attribute becomes a null
            // property.
            store.setProperty( "JDBC_Append", jdbcElement.getAttributeValue( "append" ) );
            store.setProperty( "JDBC_Driver", jdbcElement.getAttributeValue( "driver" ) );
            store.setProperty( "JDBC_Dialect", jdbcElement.getAttributeValue( "dialect" ) );
            store.setProperty( "JDBC_Exists", jdbcElement.getAttributeValue( "exists" ) );
            store.setProperty( "JDBC_Password", jdbcElement.getAttributeValue( "password" ) );
            store.setProperty( "JDBC_TableName", jdbcElement.getAttributeValue( "table" ) );
            store.setProperty( "JDBC_URL", jdbcElement.getAttributeValue( "url" ) );
            store.setProperty( "JDBC_User", jdbcElement.getAttributeValue( "user" ) );

            // These four are passed through notNull and always hold a string. For example, no
            // return-keys attribute gives JDBC_ReturnKeys "".
            store.setProperty( "JDBC_AutoCommit", notNull( jdbcElement.getAttributeValue( "auto-commit" ) ) );
            store.setProperty( "JDBC_UpdateInsert", notNull( jdbcElement.getAttributeValue( "update-insert" ) ) );
            store.setProperty( "JDBC_ReturnKeys", notNull( jdbcElement.getAttributeValue( "return-keys" ) ) );
            store.setProperty( "JDBC_ErrorStoreURL", notNull( jdbcElement.getAttributeValue( "error-store-url" ) ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element jdbcElement = new Element( "jdbc", Data2Constants.NS_DATASOURCE );

        // The element always carries all twelve attributes, each "" when its property is unset.
        jdbcElement.setAttribute( "append", notNull( dataStoreNode.getUserProperty( "JDBC_Append" ) ) );
        jdbcElement.setAttribute( "driver", notNull( dataStoreNode.getUserProperty( "JDBC_Driver" ) ) );
        jdbcElement.setAttribute( "dialect", notNull( dataStoreNode.getUserProperty( "JDBC_Dialect" ) ) );
        jdbcElement.setAttribute( "exists", notNull( dataStoreNode.getUserProperty( "JDBC_Exists" ) ) );
        jdbcElement.setAttribute( "password", notNull( dataStoreNode.getUserProperty( "JDBC_Password" ) ) );
        jdbcElement.setAttribute( "table", notNull( dataStoreNode.getUserProperty( "JDBC_TableName" ) ) );
        jdbcElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "JDBC_URL" ) ) );
        jdbcElement.setAttribute( "user", notNull( dataStoreNode.getUserProperty( "JDBC_User" ) ) );

        // The option attributes use the same keys as the four read through notNull above.
        jdbcElement.setAttribute( "auto-commit", notNull( dataStoreNode.getUserProperty( "JDBC_AutoCommit" ) ) );
        jdbcElement.setAttribute( "update-insert", notNull( dataStoreNode.getUserProperty( "JDBC_UpdateInsert" ) ) );
        jdbcElement.setAttribute( "return-keys", notNull( dataStoreNode.getUserProperty( "JDBC_ReturnKeys" ) ) );
        jdbcElement.setAttribute( "error-store-url", notNull( dataStoreNode.getUserProperty( "JDBC_ErrorStoreURL" ) ) );

        return jdbcElement;
    }


    /**
     * Private null-to-empty helper shared by both directions in this class.
     */
    private String notNull( String value )
    {
        if (value == null)
            {
            value = "";
            }

        return value;
    }
}

// eof
