/*
 * Wraps a parent data source and forwards its pushed data to a listener, dropping records that
 * fail any of its filters. pushTo binds every filter to the parent's schema and context, then
 * pushes the parent through a Rejecter, which tests each record against all filters in order.
 * Start and end events are re-addressed so that listeners see this source rather than the parent.
 * With no filters, the parent's data passes through unchanged.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilteredDataSource extends AbstractDataSource
    implements ICompositeFilter
{

    public FilteredDataSource(String name, IDataSource parent) {
        m_Name = name;
        m_Parent = parent;
    }

    public FilteredDataSource(String name, IDataSource parent, Filter filter) {
        this(name, parent);
        addFilter(filter);
    }

    public IDataSource getParent() {
        return m_Parent;
    }

    public void setParent(IDataSource parent) {
        m_Parent = parent;
    }

    @Override
    public void addFilter(Filter filter) {
        // The list is created lazily, so m_Filters stays null until the first filter is added.
        if (m_Filters == null) {
            m_Filters = new ArrayList<Filter>();
        }
        m_Filters.add(filter);
    }

    public int getFilterCount() {
        if (m_Filters == null) {
            return 0;
        } else {
            return m_Filters.size();
        }
    }

    /**
     * Throws NullPointerException before any filter has been added, because only addFilter creates
     * the list.
     */
    public Filter getFilter(int index) {
        return m_Filters.get(index);
    }

    public void setFilter(int index, Filter filter) {
        m_Filters.set(index, filter);
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getType() {
        return "Filter";
    }

    @Override
    public List<Parameter> getParameters() {
        // A disabled source reports no parameters. Otherwise every filter writes into one
        // ArgumentMap, so parameters from all filters end up in a single list.
        if (m_Disabled) {
            return Collections.emptyList();
        } else {
            ArgumentMap parameters = new ArgumentMap();
            if (m_Filters != null) {
                for (Filter f : m_Filters) {
                    f.buildParameters(parameters);
                }
            }
            return parameters.getParameters();
        }
    }

    @Override
    public String getDescription() {
        // Description and schema come from the parent, since filtering removes records but not
        // columns.
        return m_Parent.getDescription();
    }

    @Override
    public DataSchema getSchema() {
        return m_Parent.getSchema();
    }

    @Override
    public void pushTo(PushContext context, DataListener listener) {
        if (m_Disabled) {
            m_Parent.pushTo(context,
                new PassThrough(listener));
        } else {
            if (m_Parent != null) {
                if (m_Filters == null) {
                    m_Parent.pushTo(context,
                        new PassThrough(listener));
                } else {
                    // Filters resolve their column indexes against the parent's schema, which is
                    // also this source's schema. A null schema is an error because the filters
                    // could not bind to it.
                    final DataSchema schema = m_Parent.getSchema();
                    if (schema == null) {
                        throw new RuntimeException("Parent schema is null");
                    }
                    // Binding must happen before the push, since accept reads the indexes and test
                    // values set here.
                    for (Filter f : m_Filters) {
                        f.setSchema(context, schema);
                    }
                    m_Parent.pushTo(context,
                        new Rejecter(listener));
                }
            }
        }
    }

    /**
     * Forwards every listener event unchanged except start data and end data, which name this
     * filtered source instead of the source that emitted them.
     */
    private class PassThrough implements DataListener2 {

        public PassThrough(DataListener dataListener) {
            m_DataListener = dataListener;
        }

        @Override
        public <T> T getAdapter(Class<T> type) {
            // Only IDataSource can be adapted, and it returns the outer filtered source; any other
            // type gives null.
            if (type == IDataSource.class) {
                return type.cast(FilteredDataSource.this);
            } else {
                return null;
            }
        }

        @Override
        public void startData(IDataSource dataSource) {
            m_DataListener.startData(FilteredDataSource.this);
        }

        @Override
        public void startGroup(DataGroup group) {
            m_DataListener.startGroup(group);
        }

        @Override
        public boolean processRecord(DataRecord record) {
            return m_DataListener.processRecord(record);
        }

        @Override
        public void endGroup(DataGroup group) {
            m_DataListener.endGroup(group);
        }

        @Override
        public void endData(IDataSource dataSource) {
            m_DataListener.endData(FilteredDataSource.this);
        }

        private final DataListener m_DataListener;
    }

    private class Rejecter extends PassThrough {

        public Rejecter(DataListener dataListener) {
            super(dataListener);
        }
        
        @Override
        public boolean processRecord(DataRecord record) {
            // A record reaches the listener only if every filter accepts it. On the first
            // rejection the record is skipped, and true is returned in place of the listener's
            // result.
            for (Filter f : m_Filters) {
                if (!f.accept(record)) {
                    return true;
                }
            }
            return super.processRecord(record);
        }

    }

    protected String m_Name;
    protected boolean m_Disabled;
    protected IDataSource m_Parent;
    protected List<Filter> m_Filters;
}
