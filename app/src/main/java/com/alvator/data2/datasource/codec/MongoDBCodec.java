/*
 * Converts between a "mongodb" XML element and a MongoDB data store. Reading copies the pool and
 * collection attributes onto a new DataStore, and writing builds a fresh element from the node's
 * MongoDB_Pool and MongoDB_Collection user properties.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

/**
 * Maps a "mongodb" element's pool and collection attributes to the MongoDB_ properties.
 */
public class MongoDBCodec implements DataStoreCodec
{
    public MongoDBCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        // A missing "mongodb" child leaves both properties unset.
        DataStore store = new DataStore( "MongoDB" );

        Element mongoDBElement = element.getChild( "mongodb", Data2Constants.NS_DATASOURCE );
        if (mongoDBElement != null)
            {
            // Values are stored as read, with no trimming; only buildElement passes them through
            // StringUtil.nullTrim.
            store.setProperty( "MongoDB_Pool", mongoDBElement.getAttributeValue( "pool" ) );
            store.setProperty( "MongoDB_Collection", mongoDBElement.getAttributeValue( "collection" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        // A new element is built on each call, and only the two MongoDB_ properties are written,
        // so any other user properties on the node are left out.
        Element mongoDBElement = new Element( "mongodb", Data2Constants.NS_DATASOURCE );

        // Unset properties are written as empty.
        mongoDBElement.setAttribute( "pool", StringUtil.nullTrim( dataStoreNode.getUserProperty( "MongoDB_Pool" ) ) );
        mongoDBElement.setAttribute( "collection", StringUtil.nullTrim( dataStoreNode.getUserProperty( "MongoDB_Collection" ) ) );

        return mongoDBElement;
    }

}

// eof
