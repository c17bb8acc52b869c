/*
 * Maps an "xlsx" child to an "Excel File" DataStore through five attributes (url,
 * sheet-group-level, first-row-header, sheet-name, password), stored under the matching XLSX_
 * keys.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

public class XLSXCodec implements DataStoreCodec
{
    public XLSXCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "Excel File" );

        // Without an xlsx child, the store has no XLSX properties.
        Element xlsxElement = element.getChild( "xlsx", Data2Constants.NS_DATASOURCE );
        if (xlsxElement != null)
            {
            // Values are stored as read strings, so sheet-group-level and first-row-header stay
            // text with no parsing here, and a missing attribute becomes null.
            store.setProperty( "XLSX_URL", xlsxElement.getAttributeValue( "url" ) );
            store.setProperty( "XLSX_SheetGroupLevel", xlsxElement.getAttributeValue( "sheet-group-level" ) );
            store.setProperty( "XLSX_FirstRowHeader", xlsxElement.getAttributeValue( "first-row-header" ) );
            store.setProperty( "XLSX_SheetName", xlsxElement.getAttributeValue( "sheet-name" ) );
            store.setProperty( "XLSX_Password", xlsxElement.getAttributeValue( "password" ) );
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element xlsxElement = new Element( "xlsx", Data2Constants.NS_DATASOURCE );

        // Every attribute, the url included, becomes empty when unset.
        xlsxElement.setAttribute( "url", notNull( dataStoreNode.getUserProperty( "XLSX_URL" ) ) );
        // These values are written back exactly as the node holds them, with no check that they
        // are numbers or flags.
        xlsxElement.setAttribute( "sheet-group-level", notNull( dataStoreNode.getUserProperty( "XLSX_SheetGroupLevel" ) ) );
        xlsxElement.setAttribute( "first-row-header", notNull( dataStoreNode.getUserProperty( "XLSX_FirstRowHeader" ) ) );
        xlsxElement.setAttribute( "sheet-name", notNull( dataStoreNode.getUserProperty( "XLSX_SheetName" ) ) );
        xlsxElement.setAttribute( "password", notNull( dataStoreNode.getUserProperty( "XLSX_Password" ) ) );

        return xlsxElement;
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
