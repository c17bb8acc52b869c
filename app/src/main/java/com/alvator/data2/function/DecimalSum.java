/*
 * Adds up every BigDecimal passed to update, skipping other objects and nulls, and returns the
 * running total. That total is zero until a decimal arrives and again after reset.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.math.BigDecimal;

public class DecimalSum implements Function {

  private BigDecimal m_Value = BigDecimal.ZERO;

  @Override
  public Object clone() {
    // The copy starts from zero, not from this instance's total.
    return new DecimalSum();
  }

  @Override
  public String getName() {
    return "Sum";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
      // add is exact and keeps the larger scale, so 1.5 plus 2.25 gives 3.75.
      m_Value = m_Value.add((BigDecimal) o);
    }
  }

  @Override
  public void update(Object[] os) {
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof BigDecimal) {
        m_Value = m_Value.add((BigDecimal) os[i]);
      }
    }
  }

  @Override
  public Object getResult() {
    return m_Value;
  }

  @Override
  public String getResultName(String name) {
    return "Sum(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  @Override
  public void reset() {
    m_Value = BigDecimal.ZERO;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
