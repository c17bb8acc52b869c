/*
 * Averages BigDecimal inputs without going through doubles. update adds each BigDecimal to an
 * exact sum and counts it, getResult divides, and reset restores ZERO and a zero count. For
 * example, inputs 1.5, 2.5 and a Double give sum 4.0 and count 2; the Double is skipped because it
 * is not a BigDecimal.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;
import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;

/**
 * Mean of the BigDecimal inputs; other types and nulls are skipped, and no inputs gives null.
 */
public class DecimalAverage implements Function {

  private BigDecimal m_Sum = BigDecimal.ZERO;
  private long m_Count;

  @Override
  public Object clone() {
    return new DecimalAverage();
  }

  @Override
  public String getName() {
    // Returns the same name as Average, so the decimal and double versions show under one name.
    return "Average";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
      m_Sum = m_Sum.add((BigDecimal) o);
      m_Count++;
    }
  }

  @Override
  public void update(Object[] os) {
    for (int i = 0; i < os.length; i++) {
      update(os[i]);
    }
  }

  @Override
  public Object getResult() {
    if (m_Count == 0) {
      return null;
    }
    // Only the final quotient is rounded, under DecimalHelper.MATH_CONTEXT; the sum stays exact
    // until this point.
    return m_Sum.divide(new BigDecimal(m_Count), DecimalHelper.MATH_CONTEXT);
  }

  @Override
  public String getResultName(String name) {
    return "Average(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  @Override
  public void reset() {
    m_Sum = BigDecimal.ZERO;
    m_Count = 0;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
