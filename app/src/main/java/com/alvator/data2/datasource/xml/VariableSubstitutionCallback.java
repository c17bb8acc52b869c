/*
 * Resolves a placeholder key from a map; a key of the form name=default falls back to default when
 * the map has no value for name.
 */
package com.alvator.data2.datasource.xml;

import java.util.HashMap;

public final class VariableSubstitutionCallback implements VariableSubstitution.ICallback {

    private static final char EQUAL = '=';
    
    public VariableSubstitutionCallback(HashMap map) {
        m_Map = map;
    }

    public String getValue(String key) {
        String paramName = key;
        String defaultValue = null;
        int equalIndex = -1;
        // Because the index must be above 0, a key starting with = is looked up whole, and name=
        // gives a null default.
        if ((equalIndex = key.indexOf(EQUAL)) > 0) {
            int length = key.length();
            paramName = key.substring(0, equalIndex);
            if (++equalIndex < length) {
                defaultValue = key.substring(equalIndex, length);
            }
        }
        Object value = m_Map.get(paramName);
        if (value != null) {
            return (String) value;
        }
        return defaultValue;
    }
    
    private HashMap m_Map;
}
