/*
 * Converts a "jdbc-jndi" child to a "JDBC JNDI" DataStore and back through thirteen attributes.
 * The context-factory and resource attributes map to JDBC_ContextFactory and JDBC_Resource. The
 * other eleven use the same JDBC_ keys and attribute names as JDBCCodec, so the two codecs read
 * those settings identically. buildDataStore copies attributes into properties and buildElement
 * copies them back, so adding a setting means adding it to both methods.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class JDBCJNDICodec implements DataStoreCodec
{
    public JDBCJNDICodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "JDBC JNDI" );

        // Without a jdbc-jndi child, the store is returned with no properties set.
        Element jdbcJNDIElement = element.getChild( "jdbc-jndi", Data2Constants.NS_DATASOURCE );
        if (jdbcJNDIElement != null)
            {
            // The first nine values are stored as read, so a missing attribute here yields a null
            // property.
            store.setProperty( "JDBC_ContextFactory", jdbcJNDIElement.getAttributeValue( "context-factory" ) );
            store.setProperty( "JDBC_Resource", jdbcJNDIElement.getAttributeValue( "resource" ) );
            store.setProperty( "JDBC_Append", jdbcJNDIElement.getAttributeValue( "append" ) );
            store.setProperty( "JDBC_Dialect", jdbcJNDIElement.getAttributeValue( "dialect" ) );
            store.setProperty( "JDBC_Exists", jdbcJNDIElement.getAttributeValue( "exists" ) );
            store.setProperty( "JDBC_Password", jdbcJNDIElement.getAttributeValue( "password" ) );
            store.setProperty( "JDBC_TableName", jdbcJNDIElement.getAttributeValue( "table" ) );
            store.setProperty( "JDBC_URL", jdbcJNDIElement.getAttributeValue( "url" ) );
            store.setProperty( "JDBC_User", jdbcJNDIElement.getAttributeValue( "user" ) );
            // The four option values are normalised with notNull on reading, so each is "" rather
            // than null when its attribute is missing. For example, an element with only resource
            // set still gives JDBC_ErrorStoreURL "".
            store.setProperty( "JDBC_AutoCommit", notNull( jdbcJNDIElement.getAttributeValue( "auto-commit" ) ) );
            store.setProperty( "JDBC_UpdateInsert", notNull( jdbcJNDIElement.getAttributeValue( "update-insert" ) ) );
            store.setProperty( "JDBC_ReturnKeys", notNull( jdbcJNDIElement.getAttributeValue( "return-keys" ) ) );
            store.setProperty( "JDBC_ErrorStoreURL", notNull( jdbcJNDIElement.getAttributeValue( "error-store-url" ) ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        // The written element always has all thirteen attributes, whichever properties the node
        // holds.
        Element jdbcJNDIElement = new Element( "jdbc-jndi", Data2Constants.NS_DATASOURCE );

        // An unset property is written as "", so a node that was never given a context factory
        // still gets an empty context-factory attribute.
        jdbcJNDIElement.setAttribute( "context-factory", notNull( dataStoreNode.getUserProperty( "JDBC_ContextFactory" ) ) );
        jdbcJNDIElement.setAttribute( "resource", notNull( dataStoreNode.getUserProperty( "JDBC_Resource" ) ) );
        jdbcJNDIElement.setAttribute( "append", notNull( dataStoreNode.getUserProperty( "JDBC_Append" ) ) );
        jdbcJNDIElement.setAttribute( "dialect", notNull( dataStoreNode.getUserProperty( "JDBC_Dialect" ) ) );
        jdbcJNDIElement.setAttribute( "exists", notNull( dataStoreNode.getUserProperty( "JDBC_Exists" ) ) );
        jdbcJNDIElement.setAttribute( "password", notNull( dataStoreNode.getUserProperty( "JDBC_Password" ) ) );
        jdbcJNDIElement.setAttribute( "table", notNull( dataStoreNode.getUserProperty( "JDBC_TableName" ) ) );
        jdbcJNDIElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "JDBC_URL" ) ) );
        jdbcJNDIElement.setAttribute( "user", notNull( dataStoreNode.getUserProperty( "JDBC_User" ) ) );

        // These four options mirror the notNull-normalised reads above.
        jdbcJNDIElement.setAttribute( "auto-commit", notNull( dataStoreNode.getUserProperty( "JDBC_AutoCommit" ) ) );
        jdbcJNDIElement.setAttribute( "update-insert", notNull( dataStoreNode.getUserProperty( "JDBC_UpdateInsert" ) ) );
        jdbcJNDIElement.setAttribute( "return-keys", notNull( dataStoreNode.getUserProperty( "JDBC_ReturnKeys" ) ) );
        jdbcJNDIElement.setAttribute( "error-store-url", notNull( dataStoreNode.getUserProperty( "JDBC_ErrorStoreURL" ) ) );

        return jdbcJNDIElement;
    }

    /**
     * Private null-to-empty helper used on both read and write.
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
