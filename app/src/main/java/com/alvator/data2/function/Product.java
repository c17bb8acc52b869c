/*
 * Multiplies together every numeric value it is updated with, skipping other objects and nulls,
 * and reports the running product as a double.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Product implements Function
{
    @Override
    public Object clone() {
        return new Product();
    }

    @Override
    public String getName() {
        return "Product";
    }

    public void update(Object object) {
        if (object instanceof Number)
            m_Value *= ((Number)object).doubleValue();
    }

    @Override
    public void update(Object[] objects) {
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Number)
                m_Value *= ((Number)objects[i]).doubleValue();
    }

    @Override
    public Object getResult() {
        return m_Value;
    }

    @Override
    public String getResultName(String columnName) {
        return "Product(" + columnName + ')';
    }

    @Override
    public DataType getResultType(DataType dataType) {
        return DataType.DOUBLE;
    }

    @Override
    public void reset() {
        // Resets to 1.0, the multiplicative identity, not zero, so a fresh product is not forced
        // to zero.
        m_Value = 1.0;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two Product instances are equal, since the class holds no configuration.
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return true;
    }

    /**
     * Starts at 1.0, so an instance works without a prior reset call.
     */
    private double m_Value = 1.0;
}
