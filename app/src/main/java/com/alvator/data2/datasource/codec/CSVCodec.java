/*
 * Maps a "csv" child element to a "CSV File" DataStore and back. Its four attributes (url,
 * separator, qualifier and append) become the properties CSV_URL, CSV_Separator, CSV_Qualifier and
 * CSV_Append. The keys mix upper and mixed case, so they must be spelled exactly alike in both
 * methods.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class CSVCodec implements DataStoreCodec
{
    public CSVCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "CSV File" );

        // Without a csv child, the store carries no CSV properties at all.
        Element csvElement = element.getChild( "csv", Data2Constants.NS_DATASOURCE );
        if (csvElement != null)
            {
            // Each value passes through unchanged, so a missing attribute is stored as null.
            store.setProperty( "CSV_URL", csvElement.getAttributeValue( "url" ) );
            store.setProperty( "CSV_Separator", csvElement.getAttributeValue( "separator" ) );
            store.setProperty( "CSV_Qualifier", csvElement.getAttributeValue( "qualifier" ) );
            store.setProperty( "CSV_Append", csvElement.getAttributeValue( "append" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element csvElement = new Element( "csv", Data2Constants.NS_DATASOURCE );

        // All four attributes are always emitted, each holding "" when its property is unset.
        csvElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "CSV_URL" ) ) );
        csvElement.setAttribute( "separator", notNull( dataStoreNode.getUserProperty( "CSV_Separator" ) ) );
        csvElement.setAttribute( "qualifier", notNull( dataStoreNode.getUserProperty( "CSV_Qualifier" ) ) );
        csvElement.setAttribute( "append", notNull( dataStoreNode.getUserProperty( "CSV_Append" ) ) );

        return csvElement;
    }


    /**
     * Private null-to-empty helper used only by buildElement.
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
