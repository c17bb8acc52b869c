/*
 * Maps a "json" child to a "JSON File" DataStore with a single JSON_URL property taken from and
 * written back to its url attribute.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class JSONCodec implements DataStoreCodec
{
    public JSONCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "JSON File" );

        // Without a json child, JSON_URL is never set.
        Element edsElement = element.getChild( "json", Data2Constants.NS_DATASOURCE );
        if (edsElement != null)
            {
            // The url is stored as read and is null if the attribute is missing.
            store.setProperty( "JSON_URL", edsElement.getAttributeValue( "url" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element jsonElement = new Element( "json", Data2Constants.NS_DATASOURCE );

        // The url attribute is always written, as "" when JSON_URL is unset.
        jsonElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "JSON_URL" ) ) );

        return jsonElement;
    }

    /**
     * Private null-to-empty helper for buildElement.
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
