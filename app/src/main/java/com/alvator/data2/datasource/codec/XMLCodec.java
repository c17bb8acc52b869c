/*
 * Maps an "xml" child to an "XML File" DataStore with XML_URL and XML_XSLT, taken from and written
 * back to its url and xslt attributes.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class XMLCodec implements DataStoreCodec
{
    public XMLCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "XML File" );

        // Without an xml child, neither property is set.
        Element xmlElement = element.getChild( "xml", Data2Constants.NS_DATASOURCE );
        if (xmlElement != null)
            {
            // Both values are stored as read, so a missing attribute gives a null property.
            store.setProperty( "XML_URL", xmlElement.getAttributeValue( "url" ) );
            store.setProperty( "XML_XSLT", xmlElement.getAttributeValue( "xslt" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element xmlElement = new Element( "xml", Data2Constants.NS_DATASOURCE );

        // Both attributes are always written, each "" when its property is unset.
        xmlElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "XML_URL" ) ) );
        xmlElement.setAttribute( "xslt", notNull( dataStoreNode.getUserProperty( "XML_XSLT" ) ) );

        return xmlElement;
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
