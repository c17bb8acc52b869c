/*
 * Reads and writes a ConcatDataSource as a ds:datasource element with a concat child. That child
 * carries a concat-type attribute and one source child per concatenated source. Loading adds the
 * sources in document order, which sets both the push order and the order in which the schema is
 * combined. Saving writes each source's name under a parent attribute and keeps the list order.
 */
package com.alvator.data2.datasource.concat;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.Iterator;

//=============================================================================
public class ConcatDefinition extends DataSourceDefinition
{
    /**
     * Attribute name for the concat type, read on load and written on save.
     */
    public static final String CONCAT_TYPE = "concat-type";

    //-------------------------------------------------------------------------
    // IDataSourceDefinition methods

    //-------------------------------------------------------------------------
    @Override
    public IDataSource getDataSource(DataSourceManager mgr, Element e)
        throws DataException
    {
        // The namespace is checked by reference, matching the other definitions in this package.
        if (!"datasource".equals(e.getName()) || e.getNamespace() != NS_DATASOURCE) {
            throw new IllegalArgumentException("Element " + e.getName() + " is not a ds:datasource");
        }

        ConcatDataSource ds = new ConcatDataSource();
        ds.setName(e.getAttributeValue("name"));
        Element concatElem = e.getChild("concat", NS_DATASOURCE);
        if (concatElem == null) {
            throw new DataException("Can't load concat element");
        }

        // Overrides the union default; a value other than exactly "Intersection", including null,
        // still makes buildSchema take the union.
        ds.setConcatType(concatElem.getAttributeValue(CONCAT_TYPE));
        Iterator<Element> parents = concatElem.getChildren("source", NS_DATASOURCE).iterator();
        while (parents.hasNext()) {
            Element parentElem = parents.next();
            // Each source child is resolved by the inherited getParent, and the order of these
            // calls becomes the source order.
            IDataSource parent = getParent(mgr, parentElem);
            ds.addDataSource(parent);
        }

        return ds;
    }

    //-------------------------------------------------------------------------
    @Override
    public Element setDataSource(IDataSource ds)
        throws DataException
    {
        if (!(ds instanceof ConcatDataSource)) {
            throw new IllegalArgumentException("Not a ConcatDataSource");
        }

        ConcatDataSource concat = (ConcatDataSource) ds;
        Element elem = defineDataSource(concat);
        Element concatElem = new Element("concat", NS_DATASOURCE);
        concatElem.setAttribute(CONCAT_TYPE, concat.getConcatType());

        // Sources are written in list order, so reloading restores the same push and schema order.
        for (IDataSource dataSource : concat.getDataSources()) {
            Element ce = new Element("source", NS_DATASOURCE);
            // The source name goes under a parent attribute on each source child.
            ce.setAttribute("parent", dataSource.getName());
            concatElem.addContent(ce);
        }

        elem.addContent(concatElem);

        return elem;
    }
}
