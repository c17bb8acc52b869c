/*
 * A graph node holding the primary and secondary names of one join pairing, saved and restored
 * through the node's string property map under the keys "Primary" and "Secondary".
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;

import java.util.Map;

public class JoinNode extends Node {

    private String m_Secondary;
    private String m_Primary;

    public JoinNode() {
    }

    /**
     * The arguments come secondary first, then primary.
     */
    public JoinNode(String secondary, String primary) {
        m_Secondary = secondary;
        m_Primary = primary;
    }

    public String getSecondary() {
        return m_Secondary;
    }

    public String getPrimary() {
        return m_Primary;
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = super.getProperties();

        result.put("Secondary", m_Secondary);
        result.put("Primary", m_Primary);

        return result;
    }

    /**
     * Any other name goes to the base node, so its own properties still restore.
     */
    @Override
    public void setProperty(String name, String value) {
        if (name.equals("Secondary"))
            m_Secondary = value;
        else if (name.equals("Primary"))
            m_Primary = value;
        else
            super.setProperty(name, value);
    }

}
