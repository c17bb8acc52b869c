/*
 * Maps a "java" child to a "Custom Java DataStore". The class attribute becomes Java_ClassName,
 * and each nested property element becomes a property keyed "Java_" plus its name attribute, with
 * the element text as the value. buildElement reverses this by scanning every user property of the
 * node for the "Java_" prefix. Any such property is written out as a property element, whether or
 * not it came from the XML.
 */
package com.alvator.data2.datasource.codec;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreCodec;
import com.alvator.jdom.Element;

import java.util.List;
import java.util.Map;

public class JavaCodec implements DataStoreCodec
{
    public JavaCodec()
    {
    }

    @Override
    public DataStore buildDataStore( Element element )
    {
        DataStore store = new DataStore( "Custom Java DataStore" );

        Element edsElement = element.getChild( "java", Data2Constants.NS_DATASOURCE );
        if (edsElement != null)
            {
            store.setProperty( "Java_ClassName", edsElement.getAttributeValue( "class" ) );

            // Property children are read in document order, each adding one store property.
            List<Element> propertyElements = edsElement.getChildren( "property", Data2Constants.NS_DATASOURCE );
            for (Element propElement : propertyElements)
                {
                String name = propElement.getAttributeValue( "name" );
                String value = propElement.getText();

                // For example, name="timeout" gives Java_timeout. A missing name gives "Java_null"
                // through string concatenation. A property named ClassName maps to Java_ClassName
                // and, because it is set after the class attribute, replaces that value.
                String propertyName = "Java_" + name;
                store.setProperty( propertyName, value );
                }
            }

        return store;
    }

    @Override
    public Element buildElement( Node dataStoreNode )
    {
        Element edsElement = new Element( "java", Data2Constants.NS_DATASOURCE );
        // An unset class name is written as empty.
        edsElement.setAttribute( "class", StringUtil.nullTrim( dataStoreNode.getUserProperty( "Java_ClassName" ) ) );

        // Property elements are emitted in the map's key iteration order.
        Map<String, String> userProperties = dataStoreNode.getUserProperties();
        for (String propertyName : userProperties.keySet())
            {
            if (!propertyName.startsWith( "Java_" ))
                {
                continue;
                }

            // The class name is already written as the class attribute. Without this skip it would
            // also appear as a property named ClassName.
            if (propertyName.equals( "Java_ClassName" ))
                {
                continue;
                }

            // 5 is the length of "Java_", so Java_timeout becomes the name timeout.
            String name = propertyName.substring( 5 );
            String value = userProperties.get( propertyName );

            Element propElement = new Element( "property", Data2Constants.NS_DATASOURCE );
            propElement.setAttribute( "name", name );
            propElement.setText( value );

            edsElement.addContent( propElement );
            }

        return edsElement;
    }

}

// eof
