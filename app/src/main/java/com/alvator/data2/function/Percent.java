/*
 * Computes what share of a range's numeric total the updated values make up. setRange sums the
 * range first, update calls add to a running value, and getResult divides the two, so setRange
 * must come before getResult to get a finite answer.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Percent implements RangedFunction {

    double m_Value;
    double m_Total;

    public void setRange(Object[] values) {
        // Non-numeric and null entries add nothing, so the range {10, 30, 60} gives a total of
        // 100.
        m_Total = 0.0;
        for (int i = 0; i < values.length; i++)
            if (values[i] instanceof Number)
                m_Total += ((Number)values[i]).doubleValue();
    }

    @Override
    public Object clone() {
        // The copy carries over the range total but starts with a zero running value.
        Percent clone = new Percent();
        clone.m_Total = m_Total;
        return clone;
    }

    @Override
    public String getName() {
        return "Percent";
    }

    public void update(Object object) {
        if (object instanceof Number)
            m_Value += ((Number)object).doubleValue();
    }

    @Override
    public void update(Object[] objects) {
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Number)
                m_Value += ((Number)objects[i]).doubleValue();
    }

    @Override
    public Object getResult() {
        // With a total of 100 and an updated value of 30 this returns 0.3; a zero total yields NaN
        // rather than an exception.
        return (m_Total == 0.0) ? Double.NaN : (m_Value / m_Total);
    }

    @Override
    public void reset() {
        // Only the running value is cleared; the range total is kept, so later groups are still
        // measured against the last range set.
        m_Value = 0.0;
    }

    @Override
    public String getResultName(String columnName) {
        return "Percent" + '(' + columnName + ')';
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
