/*
 * Returns the square root of the sample variance, which its parent computes from the same stored
 * values and resets in the same way.
 */
package com.alvator.data2.function;

public class StandardDeviation extends Variance
{
    @Override
    public Object clone() {
        return new StandardDeviation();
    }

    @Override
    public String getName() {
        return "StandardDeviation";
    }

    @Override
    public String getResultName(String columnName) {
        return "StdDev" + '(' + columnName + ')';
    }

    @Override
    public Object getResult() {
        // Fewer than two values give null; the values 2, 4 and 6 give a variance of 4.0 and so a
        // result of 2.0.
        if (m_Data.size() < 2)
            return null;
        return Math.sqrt(calculateVariance());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return true;
    }
}
