/*
 * Converts a "stave" child to a "Stave" DataStore holding Stave_Folder and, when present,
 * Stave_Append, and writes both back as attributes.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class StaveCodec implements DataStoreCodec
{
    public StaveCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "Stave" );

        // Without a stave child, the store has neither property.
        Element staveElement = element.getChild( "stave", Data2Constants.NS_DATASOURCE );
        if (staveElement != null)
            {
            // The folder is stored as read and may be null.
            store.setProperty( "Stave_Folder", staveElement.getAttributeValue( "folder" ) );

            String append = staveElement.getAttributeValue( "append" );
            // Append is set only when the attribute exists. A missing append therefore leaves
            // Stave_Append unset, while a missing folder still sets Stave_Folder to null.
            if (append != null)
                {
                store.setProperty( "Stave_Append", append );
                }
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element staveElement = new Element( "stave", Data2Constants.NS_DATASOURCE );

        // Folder and append are written as empty when unset.
        staveElement.setAttribute( "folder", notNull( dataStoreNode.getUserProperty( "Stave_Folder" ) ) );
        staveElement.setAttribute( "append", notNull( dataStoreNode.getUserProperty( "Stave_Append" ) ) );

        return staveElement;
    }

    /**
     * Private null-to-empty helper used by buildElement.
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
