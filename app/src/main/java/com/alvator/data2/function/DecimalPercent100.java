/*
 * Gives the parent's share scaled to a percentage, reusing the parent's range total and
 * accumulated value, so 5 over a total of 20 yields 25.
 */
package com.alvator.data2.function;

import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;

public class DecimalPercent100 extends DecimalPercent {

  @Override
    public Object clone() {
    DecimalPercent100 clone = new DecimalPercent100();
    clone.m_Total = m_Total;
    return clone;
  }

  @Override
    public String getName() {
    return "Percent100";
  }

  @Override
    public Object getResult() {
    // Value comparison, as in the parent class.
    if (m_Total.compareTo(BigDecimal.ZERO) == 0) {
      return null;
    }
    // Multiplying before dividing leaves the one rounding step of the math context at the end.
    return new BigDecimal(100)
      .multiply(m_Value).divide(m_Total, DecimalHelper.MATH_CONTEXT);
  }

  @Override
    public String getResultName(String name) {
    return "Percent100(" + name + ")";
  }
}
