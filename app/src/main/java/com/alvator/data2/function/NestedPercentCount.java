/*
 * A PercentCount with its own names; clone copies the inherited m_Total into the new instance.
 */
package com.alvator.data2.function;

public class NestedPercentCount extends PercentCount implements NestedFunction {

	public Object clone() {
		NestedPercentCount nfunc = new NestedPercentCount();
		nfunc.m_Total = m_Total;
		return nfunc;
	}

	public String getName() {
		return "Nested PercentCount";
	}
	
	public String getResultName(String dataName) {
		return "NestedPercentCount(" + dataName + ")";
	}
}
