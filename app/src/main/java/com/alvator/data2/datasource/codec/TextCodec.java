/*
 * Converts a "text" child to a "Text File" DataStore and back. filename and append are carried as
 * attributes. The five values Text_StartData, Text_StartGroup, Text_ProcessRecord, Text_EndGroup
 * and Text_EndData are carried as the text of child elements. The class extends BaseCodec, so it
 * uses the shared getText, setText and notNull rather than a private helper.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.jdom.Element;

public class TextCodec extends BaseCodec
{

    public TextCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "Text File" );

        // Without a text child, the store gets none of the seven properties.
        Element textElement = element.getChild( "text", Data2Constants.NS_DATASOURCE );
        if (textElement != null)
            {
            // Both attribute values are stored as read and may be null.
            store.setProperty( "Text_Filename", textElement.getAttributeValue( "filename" ) );
            store.setProperty( "Text_Append", textElement.getAttributeValue( "append" ) );
            // getText returns null for an absent child, so each of these five properties is null
            // when its element is missing.
            store.setProperty( "Text_StartData", getText( textElement, "startData" ) );
            store.setProperty( "Text_StartGroup", getText( textElement, "startGroup" ) );
            store.setProperty( "Text_ProcessRecord", getText( textElement, "processRecord" ) );
            store.setProperty( "Text_EndGroup", getText( textElement, "endGroup" ) );
            store.setProperty( "Text_EndData", getText( textElement, "endData" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStore )
    {
        Element child = new Element( "text", Data2Constants.NS_DATASOURCE );

        // notNull here is the BaseCodec version, so an unset filename or append is written as "".
        child.setAttribute( "filename", notNull( dataStore.getUserProperty( "Text_Filename" ) ) );
        child.setAttribute( "append", notNull( dataStore.getUserProperty( "Text_Append" ) ) );
        // setText always appends its child, so all five elements are written in this fixed order.
        // Any whose text fails StringUtil.notEmpty stays empty.
        setText( child, "startData", dataStore.getUserProperty( "Text_StartData" ) );
        setText( child, "startGroup", dataStore.getUserProperty( "Text_StartGroup" ) );
        setText( child, "processRecord", dataStore.getUserProperty( "Text_ProcessRecord" ) );
        setText( child, "endGroup", dataStore.getUserProperty( "Text_EndGroup" ) );
        setText( child, "endData", dataStore.getUserProperty( "Text_EndData" ) );

        return child;
    }

}

// eof
