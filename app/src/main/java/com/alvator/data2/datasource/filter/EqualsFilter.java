/*
 * Accepts records whose named column equals a value parsed from text after parameter substitution.
 * Numbers on both sides are widened to Double before comparing, so an Integer test of 5 matches a
 * Long record value of 5.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public class EqualsFilter
    implements Filter
{
    
    public EqualsFilter(String name, String value) {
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
    public void buildParameters(final ArgumentMap parameters) {
        parameters.extractParameters(m_Value);
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        // A negative index marks a column that is not in the schema. m_Test then keeps its
        // previous value, but accept rejects every record.
        m_Index = schema.getColumnIndex(m_Name);
        if (m_Index >= 0) {
            m_Test = schema.parse(schema.getColumnType(m_Index),
                context.substitute(m_Value));
            /**
             * If the test is a Comparable ensure it's changed as it
             * compares to the record value which is a Double if it is a Number
             */
            if (m_Test instanceof Comparable) {
                 m_Test =
                     ComparatorFilter.ensureNumberIsDouble((Comparable) m_Test);
            }
        }
    }

    @Override
    public boolean accept(DataRecord record) {
        if (m_Index >= 0) {
            Object o = record.getData(m_Index);
            if (o == null) {
                // A null column value matches only when the parsed test value is also null.
                return (m_Test == null);
            } else {
                if (o instanceof Comparable) {
                    // Values that are not Comparable are compared as they are, using their own
                    // equals.
                    o = ComparatorFilter.ensureNumberIsDouble((Comparable) o);
                }
                // o is non-null here, so equals is called on the record value, and a null m_Test
                // gives false.
                return (o.equals(m_Test));
            }
        }
        /**
         * The column is not in the schema, so the record is rejected.
         */
        return false;
    }
    
    public static final String TYPE = "Equals";

    protected final String m_Name;
    protected final String m_Value;
    protected int m_Index;
    protected Object m_Test;
}
