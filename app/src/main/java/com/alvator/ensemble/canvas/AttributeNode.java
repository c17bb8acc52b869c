/*
 * A graph Node that carries one DataAttribute and passes it through the node's string property map
 * under the key "Memento": getProperties writes the attribute's memento, and setProperty rebuilds
 * the attribute from it.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.DataAttribute;

import java.util.Map;

public class AttributeNode
	extends Node
{
	/**
	 * With this constructor the attribute stays null until a "Memento" property is set, and
	 * getProperties leaves that key out.
	 */
	public AttributeNode()
	{
	}

	public AttributeNode(DataAttribute da)
	{
		m_DataAttribute = da;
	}

    public DataAttribute getDataAttribute()
	{
		return m_DataAttribute;
	}
	
	// Property Access
    @Override
	public Map<String, String> getProperties()
	{
        Map<String, String> props = super.getProperties();
		if (m_DataAttribute != null) {
			props.put("Memento", m_DataAttribute.getMemento());
        }
		return props;
	}

    @Override
	public void setProperty(String prop, String value)
	{
		// prop must be non-null; every other key goes to Node unchanged.
		if (prop.equals("Memento")) {
			DataAttribute da = DataAttribute.newDataAttribute(value);
			// If newDataAttribute returns null, the current attribute is kept rather than cleared.
			if (da != null) {
				m_DataAttribute = da;
            }
		} else {
            super.setProperty(prop, value);
        }
    }
	
	// Data members
	private DataAttribute m_DataAttribute;
}
