/*
 * Converts a "binary" datasource child to a DataStore named "Binary" and back, carrying its url
 * and compress attributes as the BINARY_URL and BINARY_COMPRESS properties.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class BinaryCodec implements DataStoreCodec
{
    public BinaryCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "Binary" );

        // Without a binary child, the store is returned with neither property set.
        Element binaryElement = element.getChild( "binary", Data2Constants.NS_DATASOURCE );
        if (binaryElement != null)
            {
            // Attribute values are stored as read, so a missing attribute reaches setProperty as
            // null.
            store.setProperty( "BINARY_URL", binaryElement.getAttributeValue( "url" ) );
            store.setProperty( "BINARY_COMPRESS", binaryElement.getAttributeValue( "compress" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element binaryElement = new Element( "binary", Data2Constants.NS_DATASOURCE );

        // Both attributes are always written, with "" for an unset property, so the keys here must
        // match those read in buildDataStore.
        binaryElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "BINARY_URL" ) ) );
        binaryElement.setAttribute( "compress", notNull( dataStoreNode.getUserProperty( "BINARY_COMPRESS" ) ) );

        return binaryElement;
    }

    /**
     * Private null-to-empty helper; this class does not extend BaseCodec, so it keeps its own.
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
