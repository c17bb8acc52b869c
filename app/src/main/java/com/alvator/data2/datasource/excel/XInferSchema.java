/*
 * Infers a schema by reading the workbook named by the source's substituted URL and resolving its
 * substituted range. Only the first sheet of the range is examined. Column names come from the
 * header row when the source has one, otherwise Field1, Field2, and so on. Column types come from
 * the cells of the first row after the header. Every failure path returns null, and the input
 * stream is closed in `finally`.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.xlsx.Cell;
import com.alvator.data2.xlsx.Sheet;
import com.alvator.data2.xlsx.Workbook;
import com.alvator.data2.xlsx.XLSXReader;

import java.io.IOException;
import java.io.InputStream;

public class XInferSchema {

  /**
   * Returns null on any read error or unresolvable range; the stream is always closed.
   */
  public static DataSchema inferSchema(
    PushContext context,
    ExcelDataSource ds) {

    // Both strings are substituted before use, so parameters in the URL or range resolve against
    // this context.
    String URL = context.substitute(ds.getURL());
    String rangeSpec = context.substitute(ds.getRange());

    InputStream is = null;

    try {
      is = URLLoader.getInputStream(URL);
      Workbook workbook = XLSXReader.read(is);

      // Null comes back for an unknown named range, and negative coordinates come from an unparsed
      // cell or sheet; both give a null schema.
      Range range = XRangeBuilder.getRange(workbook, rangeSpec);
      if (!Range.isValid(range)) {
        return null;
      }

      Sheet sheet = workbook.getSheet(range.firstSheet);
      SchemaBuilder sb = new SchemaBuilder(true);

      // The default right column is 255, so a row shorter than the range throws here. Columns
      // added before the throw stay in the returned schema.
      try {
        buildSchema(ds, range, sheet, sb);
      }
      catch (ArrayIndexOutOfBoundsException ignore) {
        // infer as much as possible
      }
      return sb.getSchema();
    }
    catch (Exception ex) {
      m_Log.error("Error reading workbook " + URL + ": " + ex);
      return null;
    }
    finally {
      if (is != null) {
        try { is.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  private static void buildSchema(
    ExcelDataSource ds,
    Range range,
    Sheet sheet,
    SchemaBuilder sb) {

    Cell[] headerRow = null;
    int headerRow_n = ds.getHeaderRow();

    // Moves `top` past the rows above the header. With header row 3 and top 0, top becomes 2, the
    // header is read from row 2, and types are read from row 3.
    for (int i = 0; i < headerRow_n - 1; i++) {
      range.top++;
    }
    // With no header row, `top` is unchanged and the first range row supplies the types.
    if (headerRow_n > 0) {
      headerRow = sheet.getRow(range.top++);
    }

    Cell[] typeRow = sheet.getRow(range.top);

    // Right and left are inclusive, so columns A..C give 3.
    int lcolumns = 1 + (range.right - range.left);
    for (int col = 0; col < lcolumns; col++) {

      String colname;

      Cell cell = null;
      if (null != headerRow) {
        cell = headerRow[range.left + col];
      }

      if (cell != null) {
        colname = cell.getValueString();
      } else {
        // Used both when there is no header row and when a header cell is null; numbering starts
        // at 1.
        colname = "Field" + (col + 1);
      }

      Cell obj = typeRow[range.left + col];
      DataType type = determineType(obj);
      DataAttributes attrs = new DataAttributes();

      sb.add(colname, type, attrs);
    }
  }

  /**
   * Maps the cell's type code to a schema type. A null cell, or any code not listed, gives STRING.
   */
  private static DataType determineType(Cell cell) {
    DataType type = DataType.STRING;
    if (cell != null) {
      int ct = cell.getType();

      if (1 == ct) {
        type = DataType.STRING;
      }
      else if (6 == ct) {
        type = DataType.BOOLEAN;
      }
      else if (2 == ct) {
        type = DataType.DATE;
      }
      else if (3 == ct) {
        type = DataType.TIME;
      }
      else if (4 == ct) {
        type = DataType.TIMESTAMP;
      }
      else if (5 == ct) {
        type = DataType.DOUBLE;
      }
    }
    return type;
  }

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(XInferSchema.class);
}
