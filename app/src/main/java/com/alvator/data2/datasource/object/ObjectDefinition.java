/*
 * Translates between a ds:datasource XML element and an ObjectDataSource. Reading checks the
 * element and requires schema and object children. It then takes the name, the description, the
 * text of the object's script child and the security settings. Writing emits the base element, the
 * schema and the security settings, then an object child that holds the script text and an empty
 * wizard element.
 */
package com.alvator.data2.datasource.object;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class ObjectDefinition extends DataSourceDefinition {

    @Override
    public IDataSource getDataSource(DataSourceManager dsm, Element elmSource) throws DataException {

        if (!"datasource".equals(elmSource.getName())
                || (elmSource.getNamespace() != NS_DATASOURCE))
            throw new IllegalArgumentException(
                    "Element " + elmSource.getName() + " is not a ds:datasource");

        String sName = elmSource.getAttributeValue("name");
        Element ds_schema = elmSource.getChild("schema", NS_DATASOURCE);
        // A missing schema or object child aborts the load with a DataException.
        if (ds_schema == null) {
            throw new DataException("Can't load schema");
        }
        DataSchema schema = loadSchema(ds_schema);
        Element ds_defn = elmSource.getChild("object", NS_DATASOURCE);
        if (ds_defn == null) {
            throw new DataException("Can't load object element");
        }
        ObjectDataSource ds = new ObjectDataSource(sName, schema);

        /* description */
        ds.setDescription(elmSource.getAttributeValue("description"));

        /* object source script */
        String sJavaScript = ds_defn.getChildText("script", NS_DATASOURCE);
        ds.setJavaScript(sJavaScript);

        ds.setSecurity(loadSecurity(elmSource));
        return ds;
    }

    @Override
    public Element setDataSource(IDataSource dsSource) throws DataException {
        if (!(dsSource instanceof ObjectDataSource)) throw new IllegalArgumentException("Not an ObjectDataSource");
        ObjectDataSource os = (ObjectDataSource) dsSource;
        Element elmSource = defineDataSource(os);
        DataSchema schema = os.getSchema();
        // A source with no schema is written with an empty DataSchema, because getDataSource
        // rejects any definition that lacks a schema child.
        if (schema == null) schema = new DataSchema();
        saveSchema(schema, elmSource);

        Element jsElement = new Element("object", NS_DATASOURCE);

        saveSecurity(os.getSecurity(), elmSource);

        Element jsElmScript = new Element("script", NS_DATASOURCE);
        jsElmScript.setText(os.getJavaScript());
        jsElement.addContent(jsElmScript);
        // The wizard element is written empty, and getDataSource never reads it.
        jsElement.addContent(new Element("wizard", NS_DATASOURCE));
        elmSource.addContent(jsElement);

        return elmSource;
    }
}
