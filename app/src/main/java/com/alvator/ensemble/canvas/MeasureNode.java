/*
 * A graph node that implements IMeasure with a name, a function and an optional pattern. These are
 * stored and restored through the node's string property map.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.ensemble.cube.IMeasure;

import java.util.Map;

public class MeasureNode extends Node implements IMeasure {

    private String m_Name;
    private String m_Function;
    private String m_Pattern;

    public MeasureNode() {
    }

    public MeasureNode(String name, String function, String pattern) {
        m_Name = name;
        m_Function = function;
        m_Pattern = pattern;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getFunction() {
        return m_Function;
    }

    @Override
    public String getPattern() {
        return m_Pattern;
    }

    @Override
    public void setName(String name) {
        m_Name = name;
    }

    @Override
    public void setFunction(String function) {
        m_Function = function;
    }

    @Override
    public void setPattern(String pattern) {
        m_Pattern = pattern;
    }

    /**
     * Offers no adapters and returns null for every class.
     */
    public <T> T getAdapter(Class<T> clazz) {
        return null;
    }

	/**
	 * Pattern is written only when it is non-empty, so on restore a missing Pattern key leaves
	 * m_Pattern untouched. Name and Function are always written, even when they are null.
	 */
	@Override
	public Map<String, String> getProperties() {
		Map<String, String> result = super.getProperties();
		
		result.put("Name", m_Name);
		result.put("Function", m_Function);
		if (StringUtil.notEmpty(m_Pattern))
            result.put("Pattern", m_Pattern);
			
		return result;
	}

	/**
	 * The keys match those written by getProperties, and any other key goes to the base node.
	 */
	@Override
	public void setProperty(String name, String value) {
		if (name.equals("Name"))
			m_Name = value;
		else if (name.equals("Function"))
			m_Function = value;
		else if (name.equals("Pattern"))
			m_Pattern = value;
		else
			super.setProperty(name, value);
	}
    
}
