/*
 * Accepts records whose column value is strictly below the test value that ComparatorFilter sets
 * up.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataRecord;

public class LessThanFilter
    extends ComparatorFilter
{

    public LessThanFilter(String name, String value) {
        super(name, value);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean accept(DataRecord record) {
        if (m_Index >= 0 && m_Test != null) {
            Object o = record.getData(m_Index);
            if (o == null) {
                return false;
            } else if (o instanceof Comparable) {
                Comparable value = (Comparable) o;
                value = ensureNumberIsDouble(value);
                // compareTo is called on the test value, so a positive result means value < test.
                // For example, a test of 10.0 and a record Integer 7, widened to 7.0, gives 1, so
                // the record is accepted.
                return m_Test.compareTo(value) > 0;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public static final String TYPE = "Less Than";
}
