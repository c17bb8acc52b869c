/*
 * A Percent with its own names; clone copies the inherited m_Total into the new instance.
 */
package com.alvator.data2.function;

public class NestedPercent extends Percent implements NestedFunction {

	public Object clone() {
		NestedPercent nfunc = new NestedPercent();
		nfunc.m_Total = m_Total;
		return nfunc;
	}

	public String getName() {
		return "Nested Percent";
	}
	
	public String getResultName(String dataName) {
		return "NestedPercent(" + dataName + ")";
	}
}
