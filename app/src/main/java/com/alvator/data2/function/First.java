/*
 * Keeps the first non-null value passed to update and returns it, giving the input's data type as
 * the result type. reset clears the kept value so the next non-null one is taken.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class First implements Function {

  private Object m_First;

  @Override
  public Object clone() {
    // The copy starts empty.
    return new First();
  }

  @Override
  public String getName() {
    return "First";
  }

  @Override
  public void update(Object o) {
    if (m_First == null) {
      m_First = o;
    }
  }

  @Override
  public void update(Object[] os) {
    if (m_First == null) {
      // Only the array's first non-null entry is taken, and only while nothing has been kept yet.
      for (int i = 0; i < os.length; i++) {
        if (os[i] != null) {
          m_First = os[i];
          return;
        }
      }
    }
  }

  @Override
  public Object getResult() {
    return m_First;
  }

  @Override
  public String getResultName(String name) {
    return "First(" + name + ")";
  }

  @Override
  public DataType getResultType(DataType type) {
    return type;
  }

  @Override
  public void reset() {
    m_First = null;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }
}
