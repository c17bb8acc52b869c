/*
 * Converts an xBase data source to and from its XML definition element. Reading requires a
 * ds:datasource element with both a schema child and an xbase child, whose url attribute gives the
 * file location; name, description and security come from the datasource element itself. Writing
 * adds the schema, security and an xbase child carrying the URL to the element made by
 * defineDataSource.
 */
package com.alvator.data2.datasource.xbase;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class XBaseDefinition extends DataSourceDefinition
{
	public static final String URL = "url";
	
	@Override
	public IDataSource getDataSource(DataSourceManager manager, Element element) throws DataException
	{
        if (!"datasource".equals(element.getName()) || element.getNamespace() != NS_DATASOURCE)
        {
            throw new IllegalArgumentException("Element " + element.getName() + " is not a ds:datasource");
        }
        
        String name = element.getAttributeValue("name");

        Element schemaElement = element.getChild("schema", NS_DATASOURCE);

        // The schema is required because pushTo narrows every value to its column types and the
        // source has no other way to obtain one.
        if (schemaElement == null)
        {
            throw new DataException("Can't load schema");
        }

        DataSchema schema = loadSchema (schemaElement);

        Element xbaseElement = element.getChild("xbase", NS_DATASOURCE);

        if (xbaseElement == null)
        {
            throw new DataException("Can't load xbase element");
        }

        String url = xbaseElement.getAttributeValue(URL);

        // The constructor stores name and schema directly, while setURL and setDescription go
        // through the change check and may mark the new source dirty.
        XBaseDataSource dataSource = new XBaseDataSource (name, schema);

        dataSource.setURL(url);
        dataSource.setDescription(element.getAttributeValue("description"));
        dataSource.setSecurity(loadSecurity(element));

        return dataSource;
	}
	@Override
	public Element setDataSource (IDataSource source) throws DataException
	{
		if (!(source instanceof XBaseDataSource))
		{
			throw new IllegalArgumentException("Not an XBaseDataSource");
		}
		
		XBaseDataSource dataSource = (XBaseDataSource)source;
		
		Element fileElement = defineDataSource(dataSource);
		
		// The schema is written onto the same element, so getDataSource can read it back from the
		// schema child.
		saveSchema (dataSource.getSchema(), fileElement);
		
		saveSecurity (dataSource.getSecurity(), fileElement);

		Element xmlElement = new Element ("xbase", NS_DATASOURCE);
		
		// The URL is written under the same attribute name that getDataSource reads.
		setAttribute (xmlElement, URL, dataSource.getURL());
		
		fileElement.addContent(xmlElement);
		
		return fileElement;
	}
}
