package com.alvator.data2.datasource.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Returns a shared instance for equal strings, kept in a small LRU cache.
 */
public class StringCache {

    public String get (String value) {
        if (value == null)
            return null;

        String copy = m_Cache.get (value);

        if (copy == null) {
            m_Cache.put (value, value);
            copy = value;
        }

        return copy;
    }

    ///////////
    // Members
    private LRUMap m_Cache = new LRUMap();

    /** The maximum number of cache entries */
    private static final int MAX_ENTRIES = 200;

    ////////////////////////////////////////////////////////////////////////
    // LRUMap class
    private static class LRUMap extends LinkedHashMap<String, String> {
        LRUMap() {
            super (MAX_ENTRIES, 0.75f, true);
        }

        @Override
        protected boolean	removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    }
}
