/*
 * Streams the rows of the configured range to a `DataListener` as `DataRecord`s typed by the
 * source's schema, and delegates schema inference to `XInferSchema`. `pushTo` reads the whole
 * workbook into memory, resolves the range, and wraps `processRange` in `startData`/`endData`.
 * When the range spans several sheets, each sheet is wrapped in a group. `processRows` converts
 * each row through `buildData` and `getDataValue` according to each column's schema type, skips
 * rows that are entirely null, and stops when the listener returns false. The schema is captured
 * once, when the processor is constructed.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.data2.DataException;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.data2.xlsx.Cell;
import com.alvator.data2.xlsx.Sheet;
import com.alvator.data2.xlsx.Workbook;
import com.alvator.data2.xlsx.XLSXReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class XProcessor
implements IExcelProcessor {

  /**
   * Later `setSchema` or `inferSchema` calls on the source are not seen by this instance; its
   * columns and types stay fixed.
   */
  public XProcessor(ExcelDataSource excelDS) {
    m_DataSource = excelDS;
    m_Schema     = m_DataSource.getSchema();
  }

  @Override
  public DataSchema inferSchema(PushContext context) {
    return XInferSchema.inferSchema(context, m_DataSource);
  }

  @Override
  public void pushTo(PushContext context, DataListener consumer) {

    String URL = m_DataSource.getURL();
    String range = m_DataSource.getRange();

    try {

      // Substitution happens on every push, so different context values can read different files
      // with the same source.
      String location = context.substitute(URL);
      Workbook workbook = null;

      InputStream is = null;
      try {
        is = new BufferedInputStream(URLLoader.getInputStream(location));
        workbook = XLSXReader.read(is);
        is.close();
      }
      catch (Exception ex) {
        if (is != null) {
          is.close();
        }
        throw new RuntimeException(
          "Error reading Workbook " + location + " : " + ex, ex);
      }

      // A null or invalid range is not an error here: `processRange` returns at once, and the
      // listener still receives `startData` and `endData`.
      Range r = XRangeBuilder.getRange(
        workbook, context.substitute(range));

      consumer.startData(m_DataSource);
      // Exceptions during processing are logged rather than thrown. `endData` in `finally` keeps
      // the listener's start and end calls balanced.
      try {
        processRange(consumer, workbook, r);
      }
      catch (Exception ex) {
        // Ignore: don't throw it sideways
        m_Log.warn("Exception:" + ex, ex);
      }
      finally {
        consumer.endData(m_DataSource);
      }
    }
    catch (MalformedURLException mjo) {
      throw new RuntimeException("URL error: " + context.substitute(URL), mjo);
    }
    catch (IOException ioe) {
      throw new RuntimeException("IO error: " + context.substitute(URL), ioe);
    }
  }

  private void processRange(
    DataListener consumer, Workbook workbook, Range range)
  throws DataException {

    if (!Range.isValid(range)) {
      return;
    }
    m_Log.info("Processing range: " + range);

    // Both ends are inclusive; sheets 0..2 gives 3.
    int sheets = range.lastSheet - range.firstSheet + 1;

    // Skips the header rows by moving `top`: header row 1 with top 0 starts data at row 1. This
    // matches where `XInferSchema` reads its types.
    range.top += m_DataSource.getHeaderRow();

    // Range columns beyond the schema are dropped. If the schema has more columns than the range,
    // the extra record slots stay null.
    int lcolumns = 1 + (range.right - range.left);
    if (lcolumns > m_Schema.getColumnCount()) {
      lcolumns = m_Schema.getColumnCount();
    }

    DataType[] types = new DataType[lcolumns];
    for (int i = 0; i < lcolumns; i++) {
      types[i] = m_Schema.getColumnType(i);
    }

    for (int sheetNum = range.firstSheet; sheetNum <= range.lastSheet; sheetNum++) {
      Sheet sheet = workbook.getSheet(sheetNum);
      DataGroup group = null;

      // Groups are used only for multi-sheet ranges. Names are 1-based, so sheet index 1 becomes
      // "Group 2".
      if (sheets > 1) {
        group = new DataGroup(1, "Group " + (sheetNum + 1));
        consumer.startGroup(group);
      }

      boolean rc = processRows(consumer, range, lcolumns, types, sheet);

      // `endGroup` runs before the stop check, so a listener that halts mid-sheet still sees a
      // closed group.
      if (sheets > 1) {
        consumer.endGroup(group);
      }
      if (!rc) {
        // Stop processing sheets
        return;
      }
    }
  }

  private boolean processRows(
    DataListener consumer,
    Range range,
    int lcolumns,
    DataType[] types,
    Sheet sheet)
  throws DataException {

    m_Log.info("processRows: " + range.top + "->" + range.bottom);

    // An index exception while reading a row ends this sheet with true, so later sheets are still
    // read. The only other early exit is the listener returning false.
    for (int currentRow = range.top; currentRow <= range.bottom; currentRow++) {

      try {

        Cell[] row = sheet.getRow(currentRow);
        Object[] data = buildData(range, lcolumns, types, row);

        // Logs the converted values of the first data row only.
        if (currentRow == range.top) {
          StringBuilder sb = new StringBuilder();
          for (Object o_data : data) {
            sb.append(o_data).append(" ");
          }
          m_Log.info(sb.toString());
        }

        // A row where every converted value is null produces no record. This covers blank rows and
        // rows whose cells all failed to convert.
        if (!isEmpty(data)) {
          DataRecord record = new DataRecord(m_Schema, data);
          if (!consumer.processRecord(record)) {
            return false;
          }
        }
      } catch (ArrayIndexOutOfBoundsException aioob) {
        return true;
      } catch (IndexOutOfBoundsException ioob) {
        return true;
      }
    }
    return true;
  }

  private boolean isEmpty(Object[] data) {
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null) {
        return false;
      }
    }
    return true;
  }

  private Object[] buildData(
    Range range, int lcolumns, DataType[] types, Cell[] row) {

    // Sized to the full schema so every `DataRecord` has one slot per column. Slots from
    // `lcolumns` on stay null.
    Object[] data = new Object[m_Schema.getColumnCount()];
    for (int i = 0; i < lcolumns; i++) {
      try {
        // A short row throws here for the cells it lacks. That cell becomes null and the rest of
        // the row is still converted.
        data[i] = getDataValue(range, row[range.left + i], types[i]);
      }
      catch (ArrayIndexOutOfBoundsException e) {
        data[i] = null;
      }
      catch (DataException e) {
        m_Log.warn("Load error: " + e, e);
        data[i] = null;
      }
    }
    return data;
  }

  /**
   * Converts natively when cell and column agree: date, time or timestamp cells for any date-based
   * type, number cells for numeric types narrowed by the schema, and boolean cells for BOOLEAN.
   * Every other combination parses the cell's text with `schema.parse`. A null cell gives null.
   */
  private Object getDataValue(Range range, Cell cell, DataType type)
  throws DataException {

    if (cell == null) {
      return null;
    }

    int dtype = type.getTypeId();

    if (isDateBased(dtype) && (cell instanceof Cell.DateCell)) {
      return adjustDate(dtype, ((Cell.DateCell) cell).getValue());
    }
    else if (isDateBased(dtype) && (cell instanceof Cell.TimeCell)) {
      return adjustDate(dtype, ((Cell.TimeCell) cell).getValue());
    }
    else if (isDateBased(dtype) && (cell instanceof Cell.TimestampCell)) {
      return adjustDate(dtype, ((Cell.TimestampCell) cell).getValue());
    }
    else if (type.isNumeric() && (cell instanceof Cell.NumberCell)) {
      Double value = ((Cell.NumberCell) cell).getValue();
      return m_Schema.narrow(type, value);
    }

    if ((dtype == DataType.BOOLEAN_ID) &&
        (cell instanceof Cell.BooleanCell)) {
      return ((Cell.BooleanCell) cell).getValue();
    }
    else {
      String text = cell.getValueString();
      return m_Schema.parse(type, text);
    }
  }

  private boolean isDateBased(int dtype) {
    return (  dtype == DataType.DATE_ID
           || dtype == DataType.TIME_ID
           || dtype == DataType.TIMESTAMP_ID);
  }

  /**
   * For TIME_ID, subtracts the local offset in effect now, not at the value's date, so across a
   * DST change the shift differs by the DST amount.
   */
  private static Date adjustDate(int dtype, Date value) {

    // TIME values are shifted back by the default zone's offset. At UTC+1 without daylight time,
    // the offset is 3,600,000 ms, so 10:00 becomes 09:00. DATE and TIMESTAMP pass through
    // unchanged.
    if (dtype == DataType.TIME_ID) {

      Calendar c = Calendar.getInstance();

      TimeZone tz = TimeZone.getDefault();
      int offset = tz.getRawOffset();

      if (tz.inDaylightTime(c.getTime())) {
        offset += tz.getDSTSavings();
      }

      c.setTime(value);
      c.add(Calendar.MILLISECOND, -offset);
      return c.getTime();

    } else {
      return value;
    }
  }

  private final ExcelDataSource m_DataSource;
  private final DataSchema      m_Schema;
  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(XProcessor.class);
}
