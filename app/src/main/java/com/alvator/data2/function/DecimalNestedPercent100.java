package com.alvator.data2.function;

/**
 * Decimal Percent100 computed within a nested level of a cube.
 */
public class DecimalNestedPercent100 extends DecimalPercent100 implements NestedFunction {

  @Override
  public Object clone() {
    DecimalNestedPercent100 nfunc = new DecimalNestedPercent100();
    nfunc.m_Total = m_Total;
    return nfunc;
  }

  @Override
  public String getName() {
    return "Nested Percent100";
  }

  @Override
  public String getResultName(String name) {
    return "NestedPercent100(" + name + ")";
  }
}
