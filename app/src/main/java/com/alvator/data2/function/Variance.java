/*
 * Computes the sample variance of the numeric values it is updated with, keeping every value in a
 * list along with their running sum. getResult takes the mean from the sum and then makes a second
 * pass over the list.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Variance implements Function
{
    @Override
    public Object clone() {
        return new Variance();
    }

    @Override
    public String getName() {
        return "Variance";
    }

    public void update(Object object)
    {
        if (object instanceof Number)
        {
            // Each value is kept because the deviations need the final mean, which is not known
            // until all values have arrived.
            m_Data.add((Number)object);
            m_Total += ((Number)object).doubleValue();
        }
    }

    public void update(Object[] objects)
    {
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] instanceof Number)
            {
                m_Data.add((Number)objects[i]);
                m_Total += ((Number)objects[i]).doubleValue();
            }
        }
    }

    public Object getResult()
    {
        // A single value or none has no sample variance, so null is returned rather than a number.
        if (m_Data.size() < 2)
            return null;
        return calculateVariance();
    }

    public String getResultName(String columnName) {
        return "Variance(" + columnName + ')';
    }

    public DataType getResultType(DataType dataType) {
        return DataType.DOUBLE;
    }

    protected double calculateVariance()
    {
        double mean = m_Total / m_Data.size();
        double variance = 0.0;
        Iterator it = m_Data.iterator();
        while (it.hasNext())
            variance += Math.pow((((Number)it.next()).doubleValue() - mean), 2.0);
        // Divides by n minus 1: the values 2, 4 and 6 have mean 4 and squared deviations 4, 0 and
        // 4, giving a variance of 8 / 2 = 4.0.
        return variance / (m_Data.size() - 1);
    }

    public void reset()
    {
        // The list and the sum must be cleared together, or the mean would mix values from
        // different groups.
        m_Data.clear();
        m_Total = 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return true;
    }

    protected List<Number> m_Data = new ArrayList<Number>();
    protected double m_Total;
}
