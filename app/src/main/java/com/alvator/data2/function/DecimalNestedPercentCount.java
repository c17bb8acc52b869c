/*
 * Marks the decimal percent-count function as a NestedFunction and gives it its own names. clone
 * copies the inherited m_Total into the new instance, so a copy keeps the same total.
 */
package com.alvator.data2.function;

/**
 * Decimal PercentCount computed within a nested level of a cube.
 */
public class DecimalNestedPercentCount extends DecimalPercentCount implements NestedFunction {

  @Override
  public Object clone() {
    DecimalNestedPercentCount nfunc = new DecimalNestedPercentCount();
    nfunc.m_Total = m_Total;
    return nfunc;
  }

  @Override
  public String getName() {
    return "Nested PercentCount";
  }

  @Override
  public String getResultName(String name) {
    return "NestedPercentCount(" + name + ")";
  }
}
