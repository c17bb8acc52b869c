/*
 * Combines child filters with logical AND; with no children every record is accepted.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataRecord;

public class AndFilter extends CompositeFilter {

    @Override
    public String getName() {
        return "And";
    }

    @Override
    public String getType() {
        return "And";
    }

    @Override
    public boolean accept(DataRecord record) {
        // Returns at the first rejecting child, so later children are never evaluated.
        for (Filter f : m_Filters) {
            if (!f.accept(record)) {
                return false;
            }
        }
        return true;
    }
}
