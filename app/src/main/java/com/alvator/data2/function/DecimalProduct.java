/*
 * Multiplies together every BigDecimal passed to update, ignoring other objects, and returns the
 * running product. It starts from one, so with no decimal input the result is one, and reset
 * restores that starting value.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.math.BigDecimal;

public class DecimalProduct implements Function {

  private BigDecimal m_Value = BigDecimal.ONE;

  @Override
  public Object clone() {
    // The copy starts fresh at one instead of carrying the running product.
    return new DecimalProduct();
  }

  @Override
  public String getName() {
    return "Product";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
      // multiply without a math context is exact and the scales add, so 1.5 times 2.25 gives
      // 3.375.
      m_Value = m_Value.multiply((BigDecimal) o);
    }
  }

  @Override
  public void update(Object[] os) {
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof BigDecimal) {
        m_Value = m_Value.multiply((BigDecimal) os[i]);
      }
    }
  }

  @Override
  public Object getResult() {
    return m_Value;
  }

  @Override
  public String getResultName(String name) {
    return "Product(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  @Override
  public void reset() {
    m_Value = BigDecimal.ONE;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
