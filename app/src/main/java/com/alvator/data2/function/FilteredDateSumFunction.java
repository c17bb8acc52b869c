/*
 * Sums one column over the records passed to update, keeping only records whose date passes the
 * subclass's valid test. The column and date indices are resolved from the first record's schema
 * and then cached, so every later record is read at those positions. setColumnIndex can preset the
 * column instead of setColumnName. A Sum instance does the adding, and reset clears it and sets
 * m_CurrentDate to the current time.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Used to create filtered sum functions. Only sums the column values of
 * records whose date passes valid(), where the date is taken from the
 * DATE or TIMESTAMP column whose name sorts first.
 */
public abstract class FilteredDateSumFunction implements RecordFunction {

  /**
   * The name is looked up only while the column index is still -2, so setting it after the first
   * record has no effect.
   */
  private String m_ColumnName;
  /*
   * -1 : Checked-None
   * -2 : Uncheck
   */
  private int m_DateIndex=-2;
  /**
   * Uses the same -2 sentinel as the date index; any negative index stops every record from being
   * summed.
   */
  private int m_ColumnIndex = -2;
  private Sum m_Sum = new Sum();
  protected Date m_CurrentDate = new Date();

  @Override
  public abstract Object clone();

  public abstract boolean valid(Date date);

  protected FilteredDateSumFunction() {
  }

  @Override
  public void setColumnName(String columnName) {
    m_ColumnName = columnName;
  }

  @Override
  public void setColumnIndex(int index) {
    m_ColumnIndex = index;
  }

  @Override
  public Object getResult() {
    return m_Sum.getResult();
  }

  @Override
  public DataType getResultType(DataType type) {
    return m_Sum.getResultType(type);
  }

  @Override
  public void reset() {
    m_Sum.reset();
    // The cached column and date indices are kept, so the instance stays bound to the first schema
    // it saw.
    m_CurrentDate = new Date();
  }

  @Override
  public void update(Object o) {
    if (!(o instanceof DataRecord)) {
      throw new IllegalArgumentException("DataRecord required");
    }
    DataRecord dataRecord = (DataRecord) o;
    if (m_ColumnIndex == -2) {
      m_ColumnIndex = dataRecord.getSchema().getColumnIndex(m_ColumnName);
    }
    if (m_DateIndex == -2) {
      m_DateIndex = getDateIndex(dataRecord.getSchema());
    }
    // A schema without a date column leaves m_DateIndex at -1, and then no record is summed.
    if ((m_ColumnIndex >= 0) && (m_DateIndex >= 0)) {
      Object[] data = dataRecord.getData();
      // The cast expects a Date in the chosen date column of each record.
      if (valid((Date) data[m_DateIndex])) {
        m_Sum.update(data[m_ColumnIndex]);
      }
    }
  }

  @Override
  public void update(Object[] os) {
    for (int i = 0; i < os.length; i++) {
      // Each element must be a DataRecord, or the single update throws.
      update(os[i]);
    }
  }

  private int getDateIndex(DataSchema ds) {
    List<SchemaItem> items = new ArrayList<>();

    int columnCount = ds.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      DataType dt = ds.getColumnType(i);
      if (dt == DataType.DATE || dt == DataType.TIMESTAMP) {
        items.add(new SchemaItem(i, ds.getColumnName(i)));
      }
    }
    if (items.isEmpty()) {
      return -1;
    }
    // Sorting by name picks the date column whose name comes first in String order, for example
    // "created" before "updated", whatever the column positions.
    Collections.sort(items);
    SchemaItem [] scheme = items.toArray(new SchemaItem[0]);
    return scheme[0].idx;
  }

  @Override
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass());
  }

  private static class SchemaItem implements Comparable<SchemaItem> {
    public final int idx;
    public final String name;

    public SchemaItem(int i, String n) {
      idx = i;
      name = n;
    }

    @Override
    public int compareTo(SchemaItem o) {
      return name.compareTo(o.name);
    }
  }
}
