package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.PushContext;

/**
 * MultiTransformer.
 */
final class MultiTransformer extends AbstractTransformer {
  public MultiTransformer(DerivedDataSource parent, PushContext context,
                          DataListener dataListener) {
    super(parent, context, dataListener);
  }

  /**
   * Copies the parent columns, lets every derivative fill in its columns
   * and passes the resulting record on.
   *
   * @return the result of the downstream listener
   */
  @Override public boolean processRecord(DataRecord record) {
    // Every derivative sees the record before any of them writes output, so a derivative can rely
    // on its input being set when getData is called.
    for (DerivativeContext derivative : m_Derivatives) {
      derivative.setData(record);
    }

    Object[] derivedData = new Object[m_ColumnCount];

    Object[] data = record.getData();
    if (m_InOrderLookup) {
      // The parent columns already sit in schema order at the front, so one block copy replaces
      // the per-column lookup.
      System.arraycopy(data, 0, derivedData, 0, m_ParentLookup.length);
    } else {
      for (int i = 0; i < m_ParentLookup.length; ++i) {
        derivedData[i] = data[m_ParentLookup[i]];
      }
    }

    for (DerivativeContext derivative : m_Derivatives) {
      // Only row 0 is taken from each derivative, so a derivative reporting several rows gives
      // just its first here.
      derivative.getData(0, derivedData);
    }

    return m_DataListener.processRecord(new DataRecord(m_Schema, derivedData));
  }
}
