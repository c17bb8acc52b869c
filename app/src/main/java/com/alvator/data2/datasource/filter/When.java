/*
 * Fixed set of named condition kinds. Each constant's constructor registers it in a shared map
 * under its name, so getInstance finds a constant by name, returning null for unknown names, and
 * getAll lists them in declaration order.
 */
package com.alvator.data2.datasource.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Enumerated type.
 */
public final class When {
	/**
	 * Must be declared above the constants: static fields initialize in textual order, and each
	 * constructor writes to this map.
	 */
	private static Map<String,When> m_Instances = new LinkedHashMap<String,When>();
	
	public static When getInstance(String name) {
		return m_Instances.get(name);
	}

	public static When[] getAll() {
		When[] result = new When[m_Instances.size()];
		// toArray fills the sized array in the map's insertion order, so NONE comes first and
		// NOT_SCRIPT last.
		m_Instances.values().toArray(result);
		return result;
	}

	public final static When NONE = new When("");
	public final static When EQUALS = new When("Equals");
	public final static When NOT_EQUALS = new When("Not Equals");
	public final static When MORE_THAN = new When("More Than");
	public final static When NOT_MORE_THAN = new When("Not More Than");
	public final static When LESS_THAN = new When("Less Than");
	public final static When NOT_LESS_THAN = new When("Not Less Than");
	public final static When MATCHES = new When("Matches");
	public final static When NOT_MATCHES = new When("Not Matches");
	public final static When IN_RANGE = new When("In Range");
	public final static When NOT_IN_RANGE = new When("Not In Range");
	public final static When IN_DATASET = new When("In DataSet");
	public final static When NOT_IN_DATASET = new When("Not In DataSet");
	public final static When NULL = new When("Null");
	public final static When NOT_NULL = new When("Not Null");
	public final static When SCRIPT = new When("JavaScript");
	public final static When NOT_SCRIPT = new When("Not JavaScript");
	
	private String m_Name;
	
	private When(String name) {
		m_Name = name;
		// A later constant with an existing name would replace the earlier one in the map.
		m_Instances.put(name, this);
	}
	
	public String getName() {
		return m_Name;
	}

	@Override
    public String toString() {
    	return m_Name;
    }
}
