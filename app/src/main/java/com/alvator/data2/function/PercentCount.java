/*
 * Measures what fraction of a range's elements were updated, by counting elements rather than
 * summing them: setRange records the range size and each update adds to a count.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class PercentCount implements RangedFunction {

    double m_Value;
    double m_Total;

    @Override
    public void setRange(Object[] values) {
        // Every element counts toward the total, including nulls and non-numbers.
        m_Total = (double)values.length;
    }

    @Override
    public Object clone() {
        PercentCount clone = new PercentCount();
        clone.m_Total = m_Total;
        return clone;
    }

    @Override
    public String getName() {
        return "PercentCount";
    }

    @Override
    public void update(Object object) {
        // Counts the call whatever the object is, even null.
        m_Value += 1.0;
    }

    @Override
    public void update(Object[] objects) {
        m_Value += objects.length;
    }

    @Override
    public Object getResult() {
        // A range of 8 elements with 2 updates gives 0.25; an empty range gives NaN.
        return (m_Total == 0.0) ? Double.NaN : (m_Value / m_Total);
    }

    @Override
    public void reset() {
        m_Value = 0.0;
    }

    @Override
    public String getResultName(String columnName) {
        return "PercentCount" + '(' + columnName + ')';
    }

    @Override
    public DataType getResultType(DataType dataType) {
        return DataType.DOUBLE;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return true;
    }
}
