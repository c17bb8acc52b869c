/*
 * A derivative that adds one string column to each record, holding the yes name when the bit for
 * that record's position is set in the row BitSet and the no name otherwise. The settings live in
 * fields on this object, and init hands out a SelectDerivativeContext that reads them as it writes
 * each record. The column name also serves as the key the context uses to find its slot in the
 * output schema.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

import java.util.BitSet;

/**
 * SelectDerivative.
 */
public final class SelectDerivative implements Derivative {
  /**
   * Creates an empty SelectDerivative.
   */
  public SelectDerivative() {
    // With an empty BitSet no bit is set, so every record gets the no name.
    this(new BitSet());
  }

  /**
   * Creates a SelectDerivative with the rows as a BitSet
   * to add as a derivative.
   *
   * @param rows The selected rows.
   */
  public SelectDerivative(BitSet rows) {
    // The given BitSet is stored as is, so later changes to it show up in contexts that have not
    // yet read those bits.
    m_Rows = rows;
  }

  @Override public int getColumnCount() {
    return 1;
  }

  /**
   * There is one column, so the index is ignored.
   */
  @Override public String getColumnName(int i) {
    return m_ColumnName;
  }

  @Override public DataType getColumnType(int i) {
    return DataType.STRING;
  }

  @Override public DerivativeContext init(PushContext context) {
    // Each call builds a new context with its own record counter.
    return new SelectDerivativeContext(this);
  }

  @Override public void getParameters(ArgumentMap args) {
    // Nothing
  }

  /**
   * Set this before data starts, because the context finds its output column by this name in
   * startData.
   */
  public void setColumnName(String name) {
    m_ColumnName = name;
  }

  public String getColumnName() {
    return m_ColumnName;
  }

  public void setYesName(String yes) {
    m_YesName = yes;
  }

  public String getYesName() {
    return m_YesName;
  }

  public void setNoName(String no) {
    m_NoName = no;
  }

  public String getNoName() {
    return m_NoName;
  }

  public void setRows(BitSet rows) {
    m_Rows = rows;
  }

  public BitSet getRows() {
    return m_Rows;
  }

  protected String m_ColumnName = "Selected";
  protected String m_YesName = "Selected";
  protected String m_NoName = "Unselected";
  protected BitSet m_Rows;
}
