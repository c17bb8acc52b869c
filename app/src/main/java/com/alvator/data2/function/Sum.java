/*
 * Adds up the numeric values it is updated with, given singly or in arrays, ignores non-numbers
 * and nulls, and reports the running total as a double.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Sum implements Function
{
    @Override
    public Object clone() {
        return new Sum();
    }

    @Override
    public String getName() {
        return "Sum";
    }

    @Override
    public void update(Object object)
    {
        // Only Number instances count, so strings or nulls in a column leave the total unchanged.
        if (object instanceof Number)
            m_Value += ((Number)object).doubleValue();
    }

    @Override
    public void update(Object[] objects) {
        // The values 1, 2.5 and a string give 3.5.
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Number)
                m_Value += ((Number)objects[i]).doubleValue();
    }

    @Override
    public Object getResult() {
        return m_Value;
    }

    @Override
    public String getResultName(String columnName) {
        return "Sum(" + columnName + ')';
    }

    @Override
    public DataType getResultType(DataType dataType) {
        return DataType.DOUBLE;
    }

    @Override
    public void reset() {
        m_Value = 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        // Every Sum instance equals any other Sum, since the class holds no configuration.
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return true;
    }

    /**
     * Starts at 0.0, so a new instance is ready without a reset call.
     */
    private double m_Value;
}
