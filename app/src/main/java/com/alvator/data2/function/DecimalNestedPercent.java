package com.alvator.data2.function;

/**
 * Decimal Percent computed within a nested level of a cube.
 */
public class DecimalNestedPercent extends DecimalPercent implements NestedFunction {

  @Override
  public Object clone() {
    DecimalNestedPercent nfunc = new DecimalNestedPercent();
    nfunc.m_Total = m_Total;
    return nfunc;
  }

  @Override
  public String getName() {
    return "Nested Percent";
  }

  @Override
  public String getResultName(String name) {
    return "NestedPercent(" + name + ")";
  }
}
