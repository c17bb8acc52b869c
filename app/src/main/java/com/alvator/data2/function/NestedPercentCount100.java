/*
 * A PercentCount100 with its own names; clone copies the inherited m_Total into the new instance.
 */
package com.alvator.data2.function;

public class NestedPercentCount100 extends PercentCount100 implements NestedFunction {

	public Object clone() {
		NestedPercentCount100 nfunc = new NestedPercentCount100();
		nfunc.m_Total = m_Total;
		return nfunc;
	}

	public String getName() {
		return "Nested PercentCount100";
	}
	
	public String getResultName(String dataName) {
		return "NestedPercentCount100(" + dataName + ")";
	}
}
