/*
 * Exposes the current record's columns to scripts as variables, backed by the record's data array.
 * The constructor maps each non-empty input column name to its index, and a name whose first
 * character cannot start a Java identifier gets a leading underscore, so column "1st" is read as
 * _1st. With duplicate names the later index wins.
 */
package com.alvator.data2.datasource.processor.javascript;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.js.BasicScope;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class JSScope extends BasicScope
{
    private Object[] m_Data;

    private final Map<String,Integer> m_Names = new HashMap<String,Integer>();

    public JSScope(JavaScriptProcessor processor)
    {
        DataSchema schema = processor.getInputSchema();
        int numColumns = schema.getColumnCount();
        for (int ii = 0; ii < numColumns; ++ii) {
            String name = schema.getColumnName(ii);

            if (StringUtil.notEmpty(name)) {
                if (!Character.isJavaIdentifierStart(name.charAt(0))) {
                    name = "_" + name;
                }
                m_Names.put(name, new Integer(ii));
            }
        }
    }

    public void setData(Object[] data)
    {
        m_Data = data;
    }

    public String getClassName()
    {
        return "JSScope";
    }

    /**
     * Column names count as present even when no data is set, and get then falls through to the
     * normal scope.
     */
    public boolean has(String name, Scriptable scope)
    {
        if (m_Names.containsKey(name)) {
            return true;
        }
        return super.has(name, scope);
    }

    public Object get(String name, Scriptable scope)
    {
        if (m_Data != null) {
            Integer index = m_Names.get(name);
            if (index == null) {
                return super.get(name,scope);
            }
            // Characters become one-character Strings, so scripts compare them as text.
            Object value = m_Data[index];
            if (value instanceof Character) {
                value = String.valueOf(((Character)value).charValue());
            }
            return value;
        }
        return super.get(name, scope);
    }

    public void put(String name, Scriptable scope, Object value)
    {
        if (m_Data != null) {
            Integer index = m_Names.get(name);
            if (index == null) {
                super.put(name, scope, value);
            }
            else {
                int ii = index.intValue();
                // Script-wrapped Java values are unwrapped so the data array holds plain Java
                // objects; without data, a column name is stored as an ordinary scope property.
                if (value instanceof NativeJavaObject) {
                    value = ((NativeJavaObject)value).unwrap();
                }
                m_Data[ii] = value;
            }
        }
        else {
            super.put(name, scope, value);
        }
    }
}
