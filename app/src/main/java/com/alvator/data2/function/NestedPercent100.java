/*
 * A Percent100 with its own names; clone copies the inherited m_Total into the new instance.
 */
package com.alvator.data2.function;

public class NestedPercent100 extends Percent100 implements NestedFunction {

	public Object clone() {
		NestedPercent100 nfunc = new NestedPercent100();
		nfunc.m_Total = m_Total;
		return nfunc;
	}

	public String getName() {
		return "Nested Percent100";
	}
	
	public String getResultName(String dataName) {
		return "NestedPercent100(" + dataName + ")";
	}
}
