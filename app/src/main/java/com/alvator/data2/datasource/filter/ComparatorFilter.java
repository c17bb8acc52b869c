/*
 * Base for filters that compare one column of each record against a typed test value. setSchema
 * computes the column index and the parsed test value, and it must run before a subclass's accept
 * reads m_Index and m_Test.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public abstract class ComparatorFilter implements Filter {

    public ComparatorFilter(String name, String value) {
        assert name != null;
        assert value != null;

        m_Name = name;
        m_Value = value;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getValue() {
        return m_Value;
    }

    @Override
    public void buildParameters(final ArgumentMap parameters) {
        parameters.extractParameters(m_Value);
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        // A negative index means the column is not in the schema. m_Test is then left as it was,
        // and LessThanFilter rejects every record because it checks the index first.
        m_Index = schema.getColumnIndex(m_Name);
        if (m_Index >= 0) {
            // Parameters in the raw value are substituted first, then the text is parsed as the
            // column's own type.
            m_Test = (Comparable) schema.parse(schema.getColumnType(m_Index),
                context.substitute(m_Value));
            /**
             * If the test is a Number (e.g. Integer) turn it into a Double so
             * it compares with record values, which are normalised the same way.
             */
            m_Test = ensureNumberIsDouble(m_Test);
        }
    }

    @Override
    public abstract boolean accept(DataRecord record);

    /**
     * Widens any non-Double Number to Double, so Integer 3 becomes 3.0. Doubles and non-numbers
     * are returned unchanged.
     */
    protected static Comparable ensureNumberIsDouble(Comparable o) {
        if (o instanceof Number && !(o instanceof Double)) {
            return ((Number) o).doubleValue();
        } else {
            return o;
        }
    }

    protected final String m_Name;
    protected final String m_Value;
    protected int m_Index;
    protected Comparable m_Test;
}
