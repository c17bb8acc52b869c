/*
 * Takes the count fraction from its parent and expresses it as a percentage, with setRange, update
 * and reset inherited.
 */
package com.alvator.data2.function;

public class PercentCount100 extends PercentCount {

    @Override
    public Object clone() {
        PercentCount100 clone = new PercentCount100();
        clone.m_Total = m_Total;
        return clone;
    }

    @Override
    public String getName() {
        return "PercentCount100";
    }

    @Override
    public Object getResult() {
        // A range of 8 with 2 updates gives 25.0; an empty range still yields NaN.
        return (m_Total == 0.0) ? Double.NaN : (100.0 * m_Value / m_Total);
    }

    @Override
    public String getResultName(String columnName) {
        return "PercentCount100" + '(' + columnName + ')';
    }
}
