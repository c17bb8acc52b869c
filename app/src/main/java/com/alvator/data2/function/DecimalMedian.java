/*
 * Keeps every BigDecimal input in a list, so memory grows with the number of inputs. getResult
 * sorts the list in place and returns the middle value, or the mean of the two middle values when
 * the count is even. reset empties the list.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;
import com.alvator.data2.DecimalHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Median of the BigDecimal inputs; an even count averages the two middle values, and no inputs
 * gives null.
 */
public class DecimalMedian implements Function {

  private final List<BigDecimal> m_Values = new ArrayList<BigDecimal>();

  @Override
  public Object clone() {
    return new DecimalMedian();
  }

  @Override
  public String getName() {
    return "Median";
  }

  @Override
  public void update(Object o) {
    if (o instanceof BigDecimal) {
      m_Values.add((BigDecimal) o);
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
    // The sort runs on each call because updates append unsorted values to the end. Ordering uses
    // BigDecimal.compareTo, so 2.0 and 2.00 rank as equal.
    Collections.sort(m_Values);
    int size = m_Values.size();
    if (size == 0) {
      return null;
    }
    // For an odd size, size / 2 is the middle index; for example, five values give index 2.
    if ((size & 1) == 1) {
      return m_Values.get(size / 2);
    }
    // For an even size, sorted values 1, 2, 4, 7 give index 2, so the result is (2 + 4) / 2 = 3,
    // rounded by MATH_CONTEXT.
    int index = size / 2;
    return m_Values.get(index - 1).add(m_Values.get(index)).divide(new BigDecimal(2), DecimalHelper.MATH_CONTEXT);
  }

  @Override
  public String getResultName(String name) {
    return "Median(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return DataType.DECIMAL;
  }

  @Override
  public void reset() {
    m_Values.clear();
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
