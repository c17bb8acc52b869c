package com.alvator.chart2.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Internal utility class used to gradually build an array of keys from
 * a data table.
 *
 */
public class KeyArray implements IKeyArray {

    @Override
    public void add(Object key) {
        // Set.add returns false for a duplicate, so only the first occurrence is added, in
        // insertion order.
        if ((key != null) && m_KeySet.add(key)) {
            m_Keys.add(key);
        }
    }

    @Override
    public Object[] getKeys() {
        Object[] array = new Object[m_Keys.size()];
        m_Keys.toArray(array);
        return array;
    }

    private List<Object> m_Keys = new ArrayList<Object>();
    private Set<Object> m_KeySet = new HashSet<Object>();

}
