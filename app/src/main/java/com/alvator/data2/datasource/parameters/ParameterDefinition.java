/*
 * Converts between a ds:datasource element holding a ds:parameters child and a ParameterSupplier.
 * getDataSource resolves the parent and param-src names through the DataSourceManager, then copies
 * the name, description and iterate flag onto a new supplier. setDataSource writes the same
 * attributes back. The iterate flag is stored as "Yes" or "No", and on reading, any value other
 * than exactly "Yes", including a missing attribute, gives false.
 */
package com.alvator.data2.datasource.parameters;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class ParameterDefinition extends DataSourceDefinition {
    public static final String PARAMS = "param-src";
    public static final String ITERATE = "iterate";

    public IDataSource getDataSource(DataSourceManager manager, Element datasource) throws DataException {
        // Any other element is a caller error, so this throws an unchecked exception rather than
        // DataException.
        if (!"datasource".equals(datasource.getName()) || (datasource.getNamespace() != NS_DATASOURCE)) {
            throw new IllegalArgumentException("Element " + datasource.getName() + " is not a ds:datasource");
        }
        Element parameters = datasource.getChild("parameters", NS_DATASOURCE);
        if (parameters == null) {
            throw new DataException("Can't load parameters element");
        }
        IDataSource parent = manager.getDataSource(manager,parameters.getAttributeValue("parent"));
        IDataSource params = manager.getDataSource(manager,parameters.getAttributeValue(PARAMS));
        ParameterSupplier ds = new ParameterSupplier();
        ds.setName(datasource.getAttributeValue("name"));
        ds.setDescription(datasource.getAttributeValue("description"));
        ds.setParentDataSource(parent);
        ds.setParametersDataSource(params);
        ds.setIterate("Yes".equals(parameters.getAttributeValue(ITERATE)));
        return ds;
    }

    public Element setDataSource(IDataSource ds) throws DataException {
        if (!(ds instanceof ParameterSupplier)) {
            throw new IllegalArgumentException("Not a ParameterSupplier");
        }
        ParameterSupplier pd = (ParameterSupplier)ds;
        Element datasource = defineDataSource(pd);
        Element parameters = new Element("parameters", NS_DATASOURCE);
        // Both the parent and the parameters source must be set, because their names are read here
        // without a null check.
        parameters.setAttribute("parent", pd.getParentDataSource().getName());
        parameters.setAttribute(PARAMS, pd.getParametersDataSource().getName());
        parameters.setAttribute(ITERATE, pd.isIterate() ? "Yes" : "No");
        datasource.addContent(parameters);
        return datasource;
    }
}
