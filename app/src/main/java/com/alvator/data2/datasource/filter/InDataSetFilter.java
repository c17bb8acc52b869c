/*
 * Accepts records whose column value occurs in a set drawn from another registered data source.
 * The value names that source and a column as source:column. setSchema looks the source up through
 * DataSourceManager, pushes it through a SetExtractor and keeps the collected set, which accept
 * then checks once per record.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InDataSetFilter
    implements Filter
{

    public InDataSetFilter(String name, String value) {
        assert name != null;

        m_Name = name;
        m_Value = value;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getValue() {
        return m_Value;
    }

    @Override
    public void buildParameters(ArgumentMap parameters) {
        parameters.extractParameters(m_Value);
    }

    /**
     * Splits at the last colon of the unsubstituted value, so "Orders:Id" gives "Orders". No
     * colon, or a colon only at position 0, gives an empty name.
     */
    public String getDataSourceName() {
        final int ds = m_Value.lastIndexOf(":");
        if (ds > 0) {
            return m_Value.substring(0, ds);
        } else {
            return "";
        }
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        String val = context.substitute(m_Value);
        final int ds = val.lastIndexOf(":");
        // The set is cleared on every bind, so a value without a usable colon leaves it empty and
        // no record can match.
        m_Set.clear();
        if (ds > 0) {
            String dataSourceName = val.substring(0, ds);
            // Splitting at the last colon lets the source name itself contain colons: "a:b:Id"
            // gives source "a:b" and column "Id".
            String colName = val.substring(ds + 1);
            m_Index = schema.getColumnIndex(m_Name);
            if (m_Index >= 0) {
                final DataSourceManager dsm =
                    Elixir.get(
                        DataSourceManager.class);
                final IDataSource dataSource =
                    dsm.getDataSource(dsm, dataSourceName);
                if (dataSource != null) {
                    int index = dataSource.getSchema().getColumnIndex(colName);
                    if (index >= 0) {
                        SetExtractor extractor = new SetExtractor(index);
                        // The whole other source is pushed here, once per bind, not once per
                        // record.
                        dataSource.pushTo(context, extractor);
                        m_Set = extractor.getSet();
                    } else {
                        // A missing column or a missing source is logged and leaves an empty set,
                        // so the filter rejects every record instead of failing the push.
                        String columns = getCols(dataSource.getSchema());
                        m_Log.warn("Can't locate index of " + colName
                            + " in " + columns);
                        m_Set = Collections.emptySet();
                    }
                } else {
                    m_Log.warn("Can't locate datasource "
                        + dataSourceName + " (" + val + ")");
                    m_Set = Collections.emptySet();
                }
            }
        }
    }
    
    /**
     * Formats the column names for the log as "[a,b,c]", or as "[]" for a schema with no columns.
     */
    private static String getCols(DataSchema schema) {
        StringBuilder str = new StringBuilder();
        str.append("[");
        final int cc = schema.getColumnCount();
        for (int i = 0; i < cc; i++) {
            str.append(schema.getColumnName(i));
            if (i < cc - 1) {
                str.append(",");
            }
        }
        str.append("]");
        return str.toString();
    }

    @Override
    public boolean accept(DataRecord record) {
        // Membership uses the set's equals and hashCode on the raw value, without the Double
        // widening that the comparison filters apply.
        return m_Set.contains(record.getData(m_Index));
    }
    
    public static final String TYPE = "In DataSet";
    
    protected final String m_Name;
    protected final String m_Value;
    protected int m_Index;
    protected Set<Object> m_Set = new HashSet<Object>();
    
    private static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(InDataSetFilter.class);
}
