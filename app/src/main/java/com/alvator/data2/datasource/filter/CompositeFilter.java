/*
 * Base for filters built from child filters. Parameter collection and schema binding are forwarded
 * to each child in insertion order, while subclasses decide how the children's accept results
 * combine.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CompositeFilter
    implements Filter, ICompositeFilter
{
    
    @Override
    public void addFilter(Filter filter) {
        m_Filters.add(filter);
    }

    @Override
    public abstract String getName();

    @Override
    public abstract String getType();

    @Override
    public String getValue() {
        // Any call throws, so code that reads filter values must handle composites separately.
        throw new UnsupportedOperationException(
            "Composite Filters don't have a value");
    }

    @Override
    public void buildParameters(ArgumentMap parameters) {
        for (Filter f : m_Filters) {
            f.buildParameters(parameters);
        }
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        for (Filter f : m_Filters) {
            f.setSchema(context, schema);
        }
    }

    /**
     * Exposes the live list's iterator, so calling remove() on it removes children from this
     * composite.
     */
    public Iterator<Filter> getFilters() {
        return m_Filters.iterator();
    }

    @Override
    public abstract boolean accept(DataRecord record);
    
    protected List<Filter> m_Filters = new ArrayList<Filter>();
}
