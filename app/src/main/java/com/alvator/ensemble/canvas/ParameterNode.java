/*
 * A graph node holding one named parameter value, saved through the node's property map under the
 * keys "Name" and "Value".
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;

import java.util.Map;

public class ParameterNode extends Node {

    private String m_Name;
    private String m_Value;

    public ParameterNode() {
    }

    public ParameterNode(String name, String value) {
        m_Name = name;
        m_Value = value;
    }

    public String getName() {
        return m_Name;
    }

    public String getValue() {
        return m_Value;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = super.getProperties();

        result.put("Name", m_Name);
        result.put("Value", m_Value);

        return result;
    }

    /**
     * Any key other than Name or Value is passed to the base node so its properties still load.
     */
    @Override
    public void setProperty(String name, String value) {
        if (name.equals("Name"))
            m_Name = value;
        else if (name.equals("Value"))
            m_Value = value;
        else
            super.setProperty(name, value);
    }

}
