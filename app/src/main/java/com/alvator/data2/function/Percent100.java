/*
 * Gives the same share as its parent, scaled to a percentage; update, setRange and reset are
 * inherited unchanged.
 */
package com.alvator.data2.function;

public class Percent100 extends Percent {

    @Override
    public Object clone() {
        Percent100 clone = new Percent100();
        clone.m_Total = m_Total;
        return clone;
    }

    @Override
    public String getName() {
        return "Percent100";
    }

    @Override
    public Object getResult() {
        // A total of 100 and a value of 30 give 30.0 instead of 0.3.
        return (m_Total == 0.0) ? Double.NaN : (100.0 * m_Value / m_Total);
    }

    @Override
    public String getResultName(String columnName) {
        return "Percent100" + '(' + columnName + ')';
    }
}
