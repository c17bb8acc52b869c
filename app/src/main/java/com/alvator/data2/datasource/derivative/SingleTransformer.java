/*
 * Applies a single derivative to each incoming record. The parent's columns are copied into a new
 * array sized for the full schema, and the derivative fills its own columns for each of its rows.
 * Each finished array goes downstream as a record, and a false result from the listener stops the
 * current record's remaining rows.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.PushContext;

/**
 * Transformer with one derivative.
 */
final class SingleTransformer extends AbstractTransformer {
  public SingleTransformer(DerivedDataSource parent, PushContext context,
                           DataListener dataListener) {
    super(parent, context, dataListener);
    assert parent.getDerivativeCount() == 1;
  }

  /**
   * Passes on one record per row of the derivative.
   *
   * @return true if all records were processed successfully.
   */
  @Override public boolean processRecord(DataRecord record) {
    assert m_Derivatives.size() == 1;

    DerivativeContext derivative = m_Derivatives.get(0);
    // The record must be handed over before getRowCount and getData, which work from it.
    derivative.setData(record);

    Object[] derivedData = new Object[m_ColumnCount];

    Object[] data = record.getData();
    // The in-order flag allows a block copy in place of the index loop.
    if (m_InOrderLookup) {
      System.arraycopy(data, 0, derivedData, 0, m_ParentLookup.length);
    } else {
      for (int i = 0; i < m_ParentLookup.length; ++i) {
        derivedData[i] = data[m_ParentLookup[i]];
      }
    }

    // A row count of zero emits nothing and still returns true.
    int rowCount = derivative.getRowCount();

    if (rowCount == 1) {
      // A single row skips the clone and fills derivedData directly.
      derivative.getData(0, derivedData);
      if (!m_DataListener.processRecord(new DataRecord(m_Schema, derivedData))) {
        return false;
      }
    } else {
      for (int row = 0; row < rowCount; row++) {
        // Each row gets its own shallow copy, so one row's derived values do not overwrite the
        // array already sent for an earlier row.
        Object[] rowData = derivedData.clone();
        derivative.getData(row, rowData);
        if (!m_DataListener.processRecord(new DataRecord(m_Schema, rowData))) {
          return false;
        }
      }
    }

    return true;
  }
}
