/*
 * Scales the parent's counted share to a percentage, so 3 counted entries over a range of 12 give
 * 25.
 */
package com.alvator.data2.function;

import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;

public class DecimalPercentCount100 extends DecimalPercentCount {

  @Override
    public Object clone() {
    DecimalPercentCount100 clone = new DecimalPercentCount100();
    clone.m_Total = m_Total;
    return clone;
  }

  @Override
    public String getName() {
    return "PercentCount100";
  }

  @Override
    public Object getResult() {
    // signum treats any zero total as empty and returns null instead of dividing.
    if (m_Total.signum() == 0) {
      return null;
    }
    return new BigDecimal(100).multiply(m_Value).divide(m_Total,
      DecimalHelper.MATH_CONTEXT);
  }

  @Override
    public String getResultName(String name) {
    return "PercentCount100(" + name + ")";
  }
}
