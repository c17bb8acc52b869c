/*
 * Reads and writes an OutputDataSource as a ds:datasource element that holds an output child. On
 * that child, the input attribute names the input source and each parent child names one parent
 * source. getDataSource resolves these names through the DataSourceManager, so the named sources
 * must be resolvable when this element loads. setDataSource writes the same structure back,
 * keeping the parents in list order, so a round trip keeps the order in which parents are pushed.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.Iterator;

//=============================================================================
public class OutputDefinition extends DataSourceDefinition
{
    //-------------------------------------------------------------------------
    // IDataSourceDefinition methods

    //-------------------------------------------------------------------------
    @Override
    public IDataSource getDataSource(DataSourceManager mgr, Element e)
        throws DataException
    {
        // The namespace is compared by reference, so only the NS_DATASOURCE instance itself
        // passes, not an equal copy of it.
        if (!"datasource".equals(e.getName()) || e.getNamespace() != NS_DATASOURCE) {
            throw new IllegalArgumentException("Element " + e.getName() + " is not a ds:datasource");
        }

        String inputName = null;
        String name = e.getAttributeValue("name");
        Element outputElem = e.getChild("output", NS_DATASOURCE);
        if (outputElem == null) {
            throw new DataException("Can't load output element");
        }
        inputName = outputElem.getAttributeValue("input");
        // If the named source is not an InputDataSource, the cast throws ClassCastException
        // instead of a DataException.
        InputDataSource input = (InputDataSource) mgr.getDataSource(mgr, inputName);

        OutputDataSource output = new OutputDataSource(name, input);
        // Parents are added in document order, which becomes the order pushTo pushes them.
        Iterator<Element> parents = outputElem.getChildren("parent", NS_DATASOURCE).iterator();
        while(parents.hasNext()) {
            Element parentElem = parents.next();
            IDataSource parent = mgr.getDataSource(mgr, parentElem.getAttributeValue("name"));
            output.addParent(parent);
        }

        return output;
    }

    //-------------------------------------------------------------------------
    @Override
    public Element setDataSource(IDataSource ds)
        throws DataException
    {
        if (!(ds instanceof OutputDataSource)) {
            throw new IllegalArgumentException("Not an OutputDataSource");
        }

        OutputDataSource output = (OutputDataSource) ds;
        Element elem = defineDataSource(output);
        Element outputElem = new Element("output", NS_DATASOURCE);
        // The input is written by name only, so reloading depends on a source of that name
        // existing in the manager.
        outputElem.setAttribute("input", output.getInput().getName());
        Iterator it = output.getParents();
        while (it.hasNext()) {
            IDataSource parent = (IDataSource) it.next();
            Element parentElem = new Element("parent", NS_DATASOURCE);
            // Each parent child carries only the parent's name, the same attribute that
            // getDataSource reads back.
            parentElem.setAttribute("name", parent.getName());
            outputElem.addContent(parentElem);
        }

        elem.addContent(outputElem);

        return elem;
    }
}
