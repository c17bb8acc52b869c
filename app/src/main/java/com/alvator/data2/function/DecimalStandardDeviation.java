/*
 * Reports the square root of the sample variance its parent class collects, and like the parent
 * needs at least two values.
 */
package com.alvator.data2.function;

import java.math.BigDecimal;

public class DecimalStandardDeviation extends DecimalVariance {

  @Override
  public Object clone() {
    return new DecimalStandardDeviation();
  }

  @Override
  public String getName() {
    return "StandardDeviation";
  }

  @Override
  public String getResultName(String name) {
    return "StdDev(" + name + ")";
  }

  @Override
  public Object getResult() {
    if (m_Data.size() < 2) {
      return null;
    }
    // The root is taken in double arithmetic, so the result has double precision; a variance of 4
    // gives 2.
    return new BigDecimal(Math.sqrt(calculateVariance().doubleValue()));
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
