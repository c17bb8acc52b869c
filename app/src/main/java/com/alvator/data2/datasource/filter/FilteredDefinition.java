/*
 * Converts between ds:datasource XML elements and FilteredDataSource objects in both directions.
 * On load, getDataSource checks the element, resolves the parent from its filter child and fills
 * the new data source through the recursive build, which turns composite elements into And or Or
 * filters and item elements into leaf filters via getFilter. On save, setDataSource appends a
 * filter element holding the parent's name and one child per top-level filter, produced by the
 * recursive getItem. Leaf items carry name, when and condition attributes, which getFilter reads
 * back.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.Iterator;
import java.util.List;

public class FilteredDefinition
    extends DataSourceDefinition
{

    public FilteredDefinition() {
    }

    @Override
    public IDataSource getDataSource(DataSourceManager manager, Element element)
        throws DataException
    {
        // The local name and the namespace must both match, otherwise the caller gets
        // IllegalArgumentException rather than DataException.
        if (!"datasource".equals(element.getName()) ||
            element.getNamespace() != DataSourceDefinition.NS_DATASOURCE) {
            throw new IllegalArgumentException("Element "
                + element.getName() + " is not a ds:datasource");
        } else {
            String name = element.getAttributeValue("name");
            Element filterElement = element.getChild("filter", NS_DATASOURCE);
            if (filterElement != null) {
                // The parent is resolved from the filter child before construction, because the
                // constructor takes it.
                IDataSource parent = getParent(manager, filterElement);
                FilteredDataSource ds =
                    new FilteredDataSource(name, parent);
                // The data source acts as the root ICompositeFilter and is filled only after it
                // exists.
                build(ds, filterElement);
                return ds;
            } else {
                // An outer element with no filter child cannot be loaded at all.
                throw new DataException("Can't load filter element");
            }
        }
    }

    /**
     * Composites are added before plain items at each level, so after a load they precede items
     * regardless of their order in the XML. Unknown composite types are silently dropped.
     */
    private void build(ICompositeFilter filter, Element element) {
        // Only direct composite children are read here; deeper levels are reached through the
        // recursive call below.
        for (Element composite : (List<Element>) element.getChildren("composite", NS_DATASOURCE)) {
            String ctype = composite.getAttributeValue("type");
            CompositeFilter cf = null;
            if ("And".equals(ctype)) {
                cf = new AndFilter();
            } else if ("Or".equals(ctype)) {
                cf = new OrFilter();
            }
            if (cf != null) {
                // The child is filled before it is attached, so an And holding an Or gets that Or
                // complete.
                build(cf, composite);
                filter.addFilter(cf);
            }
        }
        // Leaf items are appended after all composites at this level, in document order.
        for (Element item : (List<Element>) element.getChildren("item", NS_DATASOURCE)) {
            filter.addFilter(
                getFilter(
                    item.getAttributeValue("name"),
                    item.getAttributeValue("when"),
                    item.getAttributeValue("condition")));
        }
    }
    
    /**
     * The when value selects the filter class. A "Not " prefix wraps the filter built from the
     * rest of the string, so "Not Not Equals" nests two wrappers. Unrecognised values become
     * UnsupportedFilter so the condition is kept. A null when throws NullPointerException.
     */
    public static Filter getFilter(String column,
        String when, String condition) {
        // Exact names are tested before the prefix check, so "Not Equals" misses every branch up
        // to the "Not " test, which strips the prefix and recurses with "Equals". The result is an
        // EqualsFilter inside a NotWrapper.
        if (when.equals(EqualsFilter.TYPE)) {
            return new EqualsFilter(column, condition);
        } else  if (when.equals("More Than")) {
            return new MoreThanFilter(column, condition);
        } else  if (when.equals(LessThanFilter.TYPE)) {
            return new LessThanFilter(column, condition);
        } else  if (when.equals("Null")) {
            // The condition is ignored for Null.
            return new NullFilter(column);
        } else  if (when.equals("RegExp")) {
            return new RegExpFilter(column, condition);
        } else  if (when.equals("Matches")) {
            return new RegExpFilter(column, condition);
        } else  if (when.equals(JavaScriptFilter.TYPE)) {
            // The JavaScript filter takes only the condition and ignores the column.
            return new JavaScriptFilter(condition);
        } else  if (when.equals("Selection")) {
            return new SelectionFilter(column, condition);
        } else if (when.equals(InDataSetFilter.TYPE)) {
            return new InDataSetFilter(column, condition);
        } else if (when.equals(InRangeFilter.TYPE)) {
            return new InRangeFilter(column, condition);
        } else if (when.startsWith("Not ")) {
            String nested = when.substring("Not ".length());
            return new NotWrapper(getFilter(column, nested, condition));
        } else {
            return new UnsupportedFilter(column, when, condition);
        }
    }

    @Override
    public Element setDataSource(IDataSource dataSource)
        throws DataException {
        if (!(dataSource instanceof FilteredDataSource)) {
            throw new IllegalArgumentException(
                "Not a FilteredDataSource");
        } else {
            FilteredDataSource filteredDS = (FilteredDataSource) dataSource;
            Element element = defineDataSource(filteredDS);

            Element filterElement = new Element("filter", NS_DATASOURCE);
            // The parent is stored by name on the filter element, which is the element getParent
            // receives on load.
            filterElement.setAttribute("parent", filteredDS.getParent().getName());
            final int count = filteredDS.getFilterCount();
            // Filters are written in index order, and getItem descends into composites.
            for (int i = 0; i < count; i++) {
                filterElement.addContent(getItem(filteredDS.getFilter(i)));
            }
            element.addContent(filterElement);
            return element;
        }
    }

    /**
     * Mirrors build: composites are written recursively with their name as the type, and other
     * filters become items using name, type and value.
     */
    protected Element getItem(Filter filter) {
        if (filter instanceof CompositeFilter) {
            CompositeFilter cf = (CompositeFilter) filter;
            Element e = new Element("composite", NS_DATASOURCE);
            // The composite's name becomes its type, so build recreates it only if the name is
            // "And" or "Or". Any other name is dropped when the XML is loaded again.
            e.setAttribute("type", cf.getName());
            for (Iterator<Filter> i = cf.getFilters(); i.hasNext(); ) {
                e.addContent(getItem(i.next()));
            }
            return e;
        } else {
            Element e = new Element("item", NS_DATASOURCE);
            e.setAttribute("name", filter.getName());
            // The type is written as when, so it must be a string getFilter recognises. Otherwise
            // the filter reloads as an UnsupportedFilter.
            e.setAttribute("when", filter.getType());
            e.setAttribute("condition", filter.getValue());
            return e;
        }
    }
}
