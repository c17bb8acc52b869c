/*
 * Converts a properties data source to and from its XML definition element. getDataSource accepts
 * only a ds:datasource element and reads name, description and security from it. It then turns
 * each property child of the required properties child into a name, type and value, added in
 * document order. setDataSource reverses this: it starts from the common element built by
 * defineDataSource, adds security, and appends a properties child holding one property element per
 * property.
 */
package com.alvator.data2.datasource.properties;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.List;

public class PropertiesDefinition extends DataSourceDefinition
{
    @Override
    public IDataSource getDataSource (DataSourceManager manager, Element element) throws DataException
    {
        // The namespace is compared with != so it must be the very NS_DATASOURCE object, not just
        // an equal one.
        if (!"datasource".equals(element.getName()) || element.getNamespace() != NS_DATASOURCE)
        {
            throw new IllegalArgumentException("Element " + element.getName() + " is not a ds:datasource");
        }
        
        String name = element.getAttributeValue("name");
       
       Element propertiesElement = element.getChild("properties", NS_DATASOURCE);
       
       // A datasource without a properties child is rejected outright rather than loaded as an
       // empty source.
       if (propertiesElement == null)
       {
           throw new DataException("Can't load properties element");
       }

        PropertiesDataSource dataSource = new PropertiesDataSource ();
        
        dataSource.setName(name);
        dataSource.setDescription(element.getAttributeValue("description"));
        dataSource.setSecurity(loadSecurity(element));
        
        // Properties are added in document order, which becomes their column order in the data
        // source.
        for (Element propertyElement : (List<Element>) propertiesElement.getChildren("property", NS_DATASOURCE))
        {
            String propertyName = propertyElement.getAttributeValue("name");
            String propertyTypeName = propertyElement.getAttributeValue("type");
            String propertyValue = propertyElement.getAttributeValue("value");
            
            // The type attribute is resolved by name to a DataType, while the value stays raw text
            // whose parameters are substituted only when the source is pushed.
            dataSource.addProperty(propertyName, 
                                   DataType.getInstance(propertyTypeName), 
                                   propertyValue);
        }

        return dataSource;
    }

    @Override
    public Element setDataSource (IDataSource source) throws DataException
    {
        if (!(source instanceof PropertiesDataSource))
        {
            throw new IllegalArgumentException("Not a PropertiesDataSource : " + source.getClass().getName());
        }

        PropertiesDataSource dataSource = (PropertiesDataSource)source;

        Element propertiesElement = defineDataSource(dataSource);

		// Security settings are written onto the same element that defineDataSource produced,
		// before the properties child is attached.
		saveSecurity(dataSource.getSecurity(), propertiesElement);

        Element dataElement = new Element ("properties", NS_DATASOURCE);

        int propertyCount = dataSource.getPropertyCount();
        
        for (int i = 0; i < propertyCount; i++)
        {
            PropertiesDataSource.Property property = dataSource.getProperty(i);
            
            Element propertyElement = new Element ("property", NS_DATASOURCE);
            propertyElement.setAttribute("name", property.name);
            // The type is stored by its type name so that getDataSource can map it back through
            // DataType.getInstance.
            propertyElement.setAttribute("type", property.type.getTypeName());
            propertyElement.setAttribute("value", property.value);
            dataElement.addContent(propertyElement);
        }

        propertiesElement.addContent(dataElement);

        return propertiesElement;
    }
}
