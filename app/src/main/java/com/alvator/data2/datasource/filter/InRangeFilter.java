/*
 * Accepts records whose column falls in a min~max range. The check is built from two comparator
 * sub-filters, which are recreated and bound to the schema on every setSchema call.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public class InRangeFilter
    implements Filter
{

    public InRangeFilter(String name, String value) {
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

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        String val = context.substitute(m_Value);
        // Splits at the last tilde: "10~20" gives min "10" and max "20", and "1~2~3" gives min
        // "1~2". A tilde at position 0, or no tilde at all, counts as bad syntax.
        final int ds = val.lastIndexOf("~");
        if (ds > 0) {
            String min = val.substring(0, ds);
            String max = val.substring(ds + 1);
            // The minimum becomes a LessThanFilter and the maximum a MoreThanFilter, each wrapped
            // in NotWrapper. A record must pass both.
            m_First = new NotWrapper(new LessThanFilter(m_Name, min));
            m_Last = new NotWrapper(new MoreThanFilter(m_Name, max));
            m_First.setSchema(context, schema);
            m_Last.setSchema(context, schema);
        } else {
            m_Log.warn("In Range Filter syntax should be min~max: " + val);
            m_First = null;
            m_Last = null;
        }
    }

    @Override
    public boolean accept(DataRecord record) {
        // With bad syntax both sub-filters are null, so every record is rejected.
        return m_First != null && m_Last != null
            && m_First.accept(record) && m_Last.accept(record);
    }
    
    public static final String TYPE = "In Range";
    
    protected final String m_Name;
    protected final String m_Value;
    protected Filter m_First;
    protected Filter m_Last;
    
    private static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(InRangeFilter.class);
}
