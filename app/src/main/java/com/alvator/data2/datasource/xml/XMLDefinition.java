/*
 * Converts between a ds:datasource XML element and an XMLDataSource in both directions.
 * getDataSource reads the name, then the schema, then the ds:xml settings and column elements,
 * then the description and security, and builds a new source from them. setDataSource writes a
 * source back out in the same layout. The schema has to be loaded before the columns, because each
 * column element is placed by looking up its name in that schema.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.List;

/**
 * XMLDefinition defines an XMLDataSource in XML:
 * <pre>
 * &lt;ds:xml url="..." root-xpath="/a/b" html="No" edifact="No" huge="No"&gt;
 *   &lt;ds:column name="..." xpath="..." merge="Space"/&gt; ...
 * &lt;/ds:xml&gt;
 * </pre>
 * one column element for each column of the schema, by name.
 */
public class XMLDefinition extends DataSourceDefinition
{
	public static final String XML = "xml";
	public static final String URL = "url";
	public static final String ROOT_XPATH = "root-xpath";
	public static final String HTML = "html";
	public static final String EDIFACT = "edifact";
	public static final String HUGE = "huge";
	public static final String COLUMN = "column";
	public static final String XPATH = "xpath";
	public static final String MERGE = "merge";

	@Override
	public IDataSource getDataSource(DataSourceManager manager, Element element) throws DataException
	{
		// A wrong element raises the unchecked IllegalArgumentException, while a missing schema or
		// xml child below raises the checked DataException.
		if (!"datasource".equals(element.getName()) || element.getNamespace() != NS_DATASOURCE)
		{
			throw new IllegalArgumentException("Element " + element.getName() + " is not a ds:datasource");
		}

		String name = element.getAttributeValue("name");

		Element schemaElement = element.getChild("schema", NS_DATASOURCE);
		if (schemaElement == null)
		{
			throw new DataException("Can't load schema");
		}
		DataSchema schema = loadSchema(schemaElement);

		Element xmlElement = element.getChild(XML, NS_DATASOURCE);
		if (xmlElement == null)
		{
			throw new DataException("Can't load xml element");
		}

		// The constructor fills every schema column with a blank column (no XPath, merged by
		// spaces), so a schema column that has no ds:column element keeps that default.
		XMLDataSource dataSource = new XMLDataSource(name, schema);
		dataSource.setURL(safe(xmlElement.getAttributeValue(URL)));
		dataSource.setRootXPath(safe(xmlElement.getAttributeValue(ROOT_XPATH)));
		// Only the exact text "Yes" turns a flag on; a missing attribute, "No" or "yes" all leave
		// it false.
		dataSource.setHTML("Yes".equals(xmlElement.getAttributeValue(HTML)));
		dataSource.setEDIFACT("Yes".equals(xmlElement.getAttributeValue(EDIFACT)));
		dataSource.setHuge("Yes".equals(xmlElement.getAttributeValue(HUGE)));

		List<Element> columns = xmlElement.getChildren(COLUMN, NS_DATASOURCE);
		for (Element column : columns)
		{
			// Columns are matched by name, not by position, so their elements may come in any
			// order. A second element with the same name overwrites the first, and a name absent
			// from the schema stops the whole load.
			int index = schema.getColumnIndex(column.getAttributeValue("name"));
			if (index < 0)
			{
				throw new DataException("Column not in schema: " + column.getAttributeValue("name"));
			}
			// When Merge.lookup gives null for a missing or unknown merge name, the column falls
			// back to Merge.SPACE, the same default the blank columns use.
			Merge merge = Merge.lookup(column.getAttributeValue(MERGE));
			dataSource.setColumn(index, new XMLDataSource.Column(safe(column.getAttributeValue(XPATH)),
					merge == null ? Merge.SPACE : merge));
		}

		dataSource.setDescription(element.getAttributeValue("description"));
		dataSource.setSecurity(loadSecurity(element));

		return dataSource;
	}

	@Override
	public Element setDataSource(IDataSource source) throws DataException
	{
		if (!(source instanceof XMLDataSource))
		{
			throw new IllegalArgumentException("Not an XMLDataSource");
		}

		XMLDataSource dataSource = (XMLDataSource)source;

		// Schema and security are saved into the outer element before the xml child is appended,
		// so the child comes after them.
		Element fileElement = defineDataSource(dataSource);
		saveSchema(dataSource.getSchema(), fileElement);
		saveSecurity(dataSource.getSecurity(), fileElement);

		Element xmlElement = new Element(XML, NS_DATASOURCE);
		setAttribute(xmlElement, URL, dataSource.getURL());
		setAttribute(xmlElement, ROOT_XPATH, dataSource.getRootXPath());
		setAttribute(xmlElement, HTML, dataSource.isHTML());
		setAttribute(xmlElement, EDIFACT, dataSource.isEDIFACT());
		setAttribute(xmlElement, HUGE, dataSource.isHuge());

		DataSchema schema = dataSource.getSchema();
		// One column element is written per source column, named from the schema at the same
		// index. setSchema rebuilds the columns array to the schema's column count, which keeps
		// these indexes in step.
		for (int i = 0; i < dataSource.getColumnCount(); i++)
		{
			XMLDataSource.Column column = dataSource.getColumn(i);
			Element columnElement = new Element(COLUMN, NS_DATASOURCE);
			columnElement.setAttribute("name", schema.getColumnName(i));
			setAttribute(columnElement, XPATH, column.getXPath());
			setAttribute(columnElement, MERGE, column.getMerge().getName());
			xmlElement.addContent(columnElement);
		}

		fileElement.addContent(xmlElement);

		return fileElement;
	}
}
