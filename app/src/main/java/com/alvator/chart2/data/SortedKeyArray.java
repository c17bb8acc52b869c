package com.alvator.chart2.data;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds a sorted array of keys from a data table.  This implementation
 * maintains a <code>TreeSet</code> internally so the resulting array
 * is sorted.
 *
 */
public class SortedKeyArray implements IKeyArray {

    /**
     * TreeSet keeps keys unique and in natural order; keys of different types, such as String and
     * Number, are ordered by type name.
     */
    @Override
    public void add(Object key) {
        if (key != null) {
            m_KeySet.add(key);
        }
    }

    @Override
    public Object[] getKeys() {
        Object[] array = new Object[m_KeySet.size()];
        m_KeySet.toArray(array);
        return array;
    }

    private Set<Object> m_KeySet = new TreeSet<Object>(new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1.getClass() != o2.getClass()) {
                return o1.getClass().getName().compareTo(o2.getClass().getName());
            }
            return ((Comparable<Object>)o1).compareTo(o2);
        }
    });

}
