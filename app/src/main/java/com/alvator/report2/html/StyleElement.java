/*
 * Holds one CSS property name and value pair and appends it to a buffer as "name: value", with no
 * separator or semicolon after it.
 */
package com.alvator.report2.html;

public class StyleElement {
    private final String m_Name;
    private final String m_Value;

    public StyleElement(String name, String value) {
        m_Name = name;
        m_Value = value;
    }

    public String getName() {
        return m_Name;
    }

    public String getValue() {
        return m_Value;
    }

    public void appendTo(StringBuffer buf) {
        buf.append(m_Name);
        buf.append(": ");
        buf.append(m_Value);
    }
}
