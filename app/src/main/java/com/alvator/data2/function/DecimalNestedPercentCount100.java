/*
 * Marks the decimal percent-count-100 function as a NestedFunction and gives it its own names.
 * clone copies the inherited m_Total into the new instance, so a copy keeps the same total.
 */
package com.alvator.data2.function;

/**
 * Decimal PercentCount100 computed within a nested level of a cube.
 */
public class DecimalNestedPercentCount100 extends DecimalPercentCount100 implements NestedFunction {

  @Override
  public Object clone() {
    DecimalNestedPercentCount100 nfunc = new DecimalNestedPercentCount100();
    nfunc.m_Total = m_Total;
    return nfunc;
  }

  @Override
  public String getName() {
    return "Nested PercentCount100";
  }

  @Override
  public String getResultName(String name) {
    return "NestedPercentCount100(" + name + ")";
  }
}
