/*
 * Collects every BigDecimal passed to update, together with their running total, and computes the
 * sample variance with n minus one in the denominator. The values are kept in a list because each
 * one's deviation from the mean is needed once all input is in. getResult returns null for fewer
 * than two values. The standard deviation subclass reuses the list, the total and
 * calculateVariance.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;
import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DecimalVariance implements Function {

  protected List<BigDecimal> m_Data = new ArrayList<>();
  protected BigDecimal m_Total = BigDecimal.ZERO;

  @Override
  public Object clone() {
    return new DecimalVariance();
  }

  @Override
  public String getName() {
    return "Variance";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
      m_Data.add((BigDecimal) o);
      m_Total = m_Total.add((BigDecimal) o);
    }
  }

  @Override
  public void update(Object[] os) {
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof BigDecimal) {
        m_Data.add((BigDecimal) os[i]);
        m_Total = m_Total.add((BigDecimal) os[i]);
      }
    }
  }

  @Override
  public Object getResult() {
    if (m_Data.size() < 2) {
      return null;
    }
    return calculateVariance();
  }

  @Override
  public String getResultName(String name) {
    return "Var(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  /**
   * For 2, 4 and 6 the mean is 12 / 3 = 4, the squared deviations add to 4 + 0 + 4 = 8, and 8
   * divided by 2 gives 4.
   */
  protected BigDecimal calculateVariance() {
    int size = m_Data.size();
    if (size < 2) {
      return new BigDecimal(Double.NaN);
    }
    BigDecimal decimalSize = new BigDecimal(size - 1);
    BigDecimal mean = m_Total.divide(new BigDecimal(size),
      DecimalHelper.MATH_CONTEXT);
    BigDecimal result = BigDecimal.ZERO;
    for (BigDecimal d : m_Data) {
      result = result.add(d.subtract(mean).pow(2));
    }
    return result.divide(decimalSize, DecimalHelper.MATH_CONTEXT);
  }

  @Override
  public void reset() {
    // The list and the total are cleared together, since the mean is derived from both.
    m_Data.clear();
    m_Total = BigDecimal.ZERO;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
