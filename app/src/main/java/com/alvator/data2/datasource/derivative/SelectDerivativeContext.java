/*
 * Labels records by their position in the stream: each getData writes the yes or no name for the
 * current record number, then moves to the next. startData resets the count to zero and looks up
 * the output column by name, so it must run before any getData.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * SelectDerivativeContext.
 */
public class SelectDerivativeContext implements DerivativeContext {

  @Override public void startData(PushContext context,
                                  DataSchema parentSchema,
                                  DataSchema schema) {
    m_CurrentIndex = 0;
    // The slot is found in the child schema, whose columns include the derivative's added column.
    m_Offset = schema.getColumnIndex(m_Derivative.m_ColumnName);
  }

  @Override public void endData() {
  }

  @Override public void setData(DataRecord record) {
  }

  @Override public int getRowCount() {
    // One row per input record, so each record passes through once with its label.
    return 1;
  }

  @Override public void getData(int rowOffset, Object[] row) {
    // With rows {0, 2}, the first and third records get the yes name and the second gets the no
    // name; BitSet.get returns false past the highest set bit.
    row[m_Offset] = m_Derivative.m_Rows.get(m_CurrentIndex) ? m_Derivative.m_YesName : m_Derivative.m_NoName;
    m_CurrentIndex++;
  }

  public SelectDerivativeContext(SelectDerivative parent) {
    m_Derivative = parent;
  }

  private final SelectDerivative m_Derivative;

  private int m_CurrentIndex;
  private int m_Offset;

  protected DataRecord m_Record;
}
