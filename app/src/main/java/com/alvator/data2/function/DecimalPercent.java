/*
 * Computes what share of a range's total the values passed to update add up to, as a decimal
 * fraction. setRange must run first: it sums the BigDecimal entries of the whole range into
 * m_Total. update then adds values into m_Value, and getResult divides the two, so values adding
 * to 5 over a range totalling 20 give 0.25.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;
import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;

public class DecimalPercent implements RangedFunction {

  BigDecimal m_Total = BigDecimal.ZERO;
  BigDecimal m_Value = BigDecimal.ZERO;

  @Override
  public void setRange(Object[] data) {
    // Restarting from zero lets one instance take a new range; entries that are not BigDecimal,
    // nulls included, are skipped.
    m_Total = BigDecimal.ZERO;
    for (int i = 0; i < data.length; i++) {
      if (data[i] instanceof BigDecimal) {
        m_Total = m_Total.add((BigDecimal) data[i]);
      }
    }
  }

  @Override
  public Object clone() {
    DecimalPercent clone = new DecimalPercent();
    // The copy carries the range total but starts with a zero accumulated value.
    clone.m_Total = m_Total;
    return clone;
  }

  @Override
  public String getName() {
    return "Percent";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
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
    // Value comparison: any zero total, whatever its scale or instance, yields null, as a decimal
    // has no not-a-number.
    if (m_Total.compareTo(BigDecimal.ZERO) == 0) {
      return null;
    }
    return m_Value.divide(m_Total, DecimalHelper.MATH_CONTEXT);
  }

  @Override
  public void reset() {
    m_Value = new BigDecimal(0);
  }

  @Override
  public String getResultName(String name) {
    return "Percent(" + name + ")";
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
