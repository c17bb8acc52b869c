/*
 * Converts between a ds:datasource XML element and a DatasetDataSource in both directions.
 * getDataSource checks the element's name and namespace and requires schema and dataset children.
 * It then fills a new DatasetDataSource with name, description, schema, dataset, in-parameters and
 * security. setDataSource writes the same fields back through the inherited defineDataSource,
 * saveSchema and saveSecurity helpers.
 */
package com.alvator.data2.datasource.dataset;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public
class DatasetDefinition extends DataSourceDefinition {

	public
	IDataSource getDataSource(DataSourceManager dsMgr, Element element)
		throws DataException {

		Namespace ns = element.getNamespace();
		// Checked first because the ns.equals call below would otherwise throw a
		// NullPointerException.
		if (ns == null) {
			throw new IllegalArgumentException(
				"Got null namespace for " + element);
		}

		// make sure we have a datasource element

		if (!"datasource".equals(element.getName())) {
			throw new IllegalArgumentException(
				"Expected datasource, got " + element.getName());
		}

		// make sure we have namespace 'ds'

		if (!ns.equals(NS_DATASOURCE)) {
			throw new IllegalArgumentException(
				"Element " + element.getName() + " with namespace " +
				ns.toString() + " is not a ds:datasource");
		}

		// get the schema

		Element schemaElem = element.getChild("schema", NS_DATASOURCE);
		// A missing schema or dataset child is reported as a DataException, while a wrong element
		// name or namespace is an IllegalArgumentException.
		if (schemaElem == null) {
			throw new DataException("Can't load schema");
		}

		DataSchema schema = loadSchema(schemaElem);

		Element datasetElem = element.getChild("dataset", NS_DATASOURCE);
		if (datasetElem == null) {
			throw new DataException("Can't load dataset element");
		}

		DatasetDataSource dds = new DatasetDataSource();
		dds.setName(element.getAttributeValue("name"));
		dds.setSchema(schema);
		dds.setDescription(element.getAttributeValue("description"));

		dds.setDataset(datasetElem.getAttributeValue("dataset"));
		dds.setInParameters(datasetElem.getAttributeValue("in-parameters"));
		// Security is read from the outer datasource element, not from the dataset child.
		dds.setSecurity(loadSecurity(element));

		return dds;
	}

	public
	Element setDataSource(IDataSource source) throws DataException {

		// Any other IDataSource type is rejected before the cast.
		if (!(source instanceof DatasetDataSource)) {
			throw new IllegalArgumentException("Not a DatasetDataSource");
		}

		DatasetDataSource dds = (DatasetDataSource)source;
		Element element = defineDataSource(dds);
		saveSchema(dds.getSchema(), element);

		Element dse = new Element("dataset", NS_DATASOURCE);
		setAttribute(dse, "dataset", dds.getDataset());
		setAttribute(dse, "in-parameters", dds.getInParameters());
		element.addContent(dse);

		// Security is written onto the outer element, matching where loadSecurity reads it in
		// getDataSource.
		saveSecurity(dds.getSecurity(), element);

		return element;
	}
}
