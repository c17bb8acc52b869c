package com.alvator.chart2.data;

/**
 * Internal interface used to gradually build an array of keys from
 * a data table.
 *
 * <p>Implementations of this interface may maintain a set of unique
 * keys which is returned sorted as an array in the getKeys() method.
 * Alternatively, the getKeys() method may return a simple expanded
 * array of keys, possibly including duplicates.
 *
 */
public interface IKeyArray {

    /**
     * Null keys are ignored by both implementations shown.
     */
    void add(Object key);

    Object[] getKeys();

}
