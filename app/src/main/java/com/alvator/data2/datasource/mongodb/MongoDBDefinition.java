/*
 * Translates between a ds:datasource XML element and a MongoDBDataSource in both directions.
 * getDataSource checks the element's name and namespace and requires schema and mongodb children.
 * It fills the source from the datasource element's name and description, from the mongodb child's
 * pool, collection, query, sort and projection attributes, and from the security settings.
 * setDataSource writes the same values back in this order: the base element from defineDataSource,
 * then the schema, then a mongodb child with the five attributes, and security last.
 */
package com.alvator.data2.datasource.mongodb;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class MongoDBDefinition extends DataSourceDefinition {

    @Override
    public IDataSource getDataSource(DataSourceManager dsm, Element elmSource) throws DataException {

        // Both the local name and the namespace must match. Any other element is treated as a
        // caller error, so this throws IllegalArgumentException rather than DataException.
        if (!"datasource".equals(elmSource.getName())
                || (elmSource.getNamespace() != NS_DATASOURCE))
            throw new IllegalArgumentException(
                    "Element " + elmSource.getName() + " is not a ds:datasource");

        Element elmSchema = elmSource.getChild("schema", NS_DATASOURCE);
        // A missing schema or mongodb child fails the whole load with a DataException, and no
        // partial source is returned.
        if (elmSchema == null) {
            throw new DataException("Can't load schema");
        }

        DataSchema schema = loadSchema(elmSchema);
        Element elmMongodb = elmSource.getChild("mongodb", NS_DATASOURCE);
        if (elmMongodb == null) {
            throw new DataException("Can't load mongodb element");
        }

        MongoDBDataSource ds = new MongoDBDataSource();

        ds.setName(elmSource.getAttributeValue("name"));
        ds.setSchema(schema);
        ds.setDescription(elmSource.getAttributeValue("description"));

        ds.setPool(elmMongodb.getAttributeValue("pool"));
        ds.setCollection(elmMongodb.getAttributeValue("collection"));
        ds.setQuery(elmMongodb.getAttributeValue("query"));
        ds.setSort(elmMongodb.getAttributeValue("sort"));
        ds.setProjection(elmMongodb.getAttributeValue("projection"));

        ds.setSecurity(loadSecurity(elmSource));

        return ds;
    }

    @Override
    public Element setDataSource(IDataSource dsSource) throws DataException {

        // Only a MongoDBDataSource can be written; any other IDataSource is rejected before an
        // element is built.
        if (!(dsSource instanceof MongoDBDataSource)) throw new IllegalArgumentException("Not a MongoDBDataSource");
        MongoDBDataSource mongodb = (MongoDBDataSource) dsSource;
        Element elmSource = defineDataSource(mongodb);
        saveSchema(mongodb.getSchema(), elmSource);

        Element elmMongodb = new Element("mongodb", NS_DATASOURCE);
        setAttribute(elmMongodb, "pool", mongodb.getPool());
        setAttribute(elmMongodb, "collection", mongodb.getCollection());
        setAttribute(elmMongodb, "query", mongodb.getQuery());
        setAttribute(elmMongodb, "sort", mongodb.getSort());
        setAttribute(elmMongodb, "projection", mongodb.getProjection());

        elmSource.addContent(elmMongodb);

        saveSecurity(mongodb.getSecurity(), elmSource);

        return elmSource;
    }
}
