/*
 * Computes the fraction of a range's entries that the update calls count, ignoring the entries'
 * values. setRange stores the range length as the total; each single update adds one and each
 * array update adds its length. So 3 single updates over a range of 12 entries give 0.25.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;
import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;

public class DecimalPercentCount implements RangedFunction {

  BigDecimal m_Total = BigDecimal.ZERO;
  BigDecimal m_Value = BigDecimal.ZERO;

  @Override
  public void setRange(Object[] os) {
    int len = os.length;
    // An empty range stores the shared ZERO constant, the instance getResult compares against by
    // identity to return null.
    if (len == 0) {
      m_Total = BigDecimal.ZERO;
    } else {
      m_Total = new BigDecimal(len);
    }
  }

  @Override
  public Object clone() {
    DecimalPercentCount clone = new DecimalPercentCount();
    clone.m_Total = m_Total;
    return clone;
  }

  @Override
  public String getName() {
    return "PercentCount";
  }

  @Override
  public void update(Object o) {
    // Any object counts, null included, because only the call itself is counted.
    m_Value = m_Value.add(BigDecimal.ONE);
  }

  @Override
  public void update(Object[] os) {
    m_Value = m_Value.add(new BigDecimal(os.length));
  }

  @Override
  public Object getResult() {
    if (m_Total == BigDecimal.ZERO) {
      return null;
    }
    return m_Value.divide(m_Total, DecimalHelper.MATH_CONTEXT);
  }

  @Override
  public void reset() {
    m_Value = BigDecimal.ZERO;
  }

  @Override
  public String getResultName(String name) {
    return "PercentCount(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
