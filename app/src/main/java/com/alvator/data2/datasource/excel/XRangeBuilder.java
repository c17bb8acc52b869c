/*
 * Turns a range spec into a `Range`. A spec starting with "=" is parsed as
 * =Sheet[:Sheet]!Cell[:Cell]; any other spec is looked up as a named range in the workbook. Parts
 * left out of an "=" spec default to columns 0..255 and rows 0..Integer.MAX_VALUE. With no sheet
 * part, the span runs from sheet 0 to the last sheet that has rows.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.arch.StringUtil;
import com.alvator.data2.xlsx.Workbook;

import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XRangeBuilder {

  public static Range getRange(Workbook workbook, String range) {
    Range r = null;
    // The spec must not be null. For a named range, an unknown name returns null, which callers
    // treat as invalid.
    if (range.startsWith("=")) {
      r = buildEqualsRange(workbook, range);
    }
    else {
      com.alvator.data2.xlsx.Range ref = workbook.getRange(range);
      if (null != ref) {
        r = new Range(ref.left, ref.top, ref.right, ref.bottom);
        r.firstSheet = ref.firstSheet;
        r.lastSheet  = ref.lastSheet;
      }
    }
    return r;
  }

  private static Range buildEqualsRange(Workbook workbook, String range) {

    Range r = new Range();
    // Open-ended defaults: callers stop at the end of each row or sheet, not at these bounds.
    r.right = 255;
    r.bottom = Integer.MAX_VALUE;

    // "=" alone yields one empty field. "=Data!A2:C10" yields "Data" and "A2:C10". "=!B3" keeps
    // the default sheets but sets the start cell.
    String[] fields = range.substring(1).split("!");

    if ((fields.length > 0) && StringUtil.notEmpty(fields[0])) {
      String sheets[] = fields[0].split(":");
      // A name the workbook cannot resolve gives whatever index it returns; a negative one makes
      // the range fail `Range.isValid`.
      r.firstSheet = getSheetIndex(workbook, sheets[0]);

      if (sheets.length > 1) {
        r.lastSheet = getSheetIndex(workbook, sheets[1]);
      } else {
        r.lastSheet = r.firstSheet;
      }
    } else {
      r.firstSheet = 0;
      r.lastSheet  = 0;

      // `lastSheet` ends at the highest-indexed sheet with rows, and any empty sheets in between
      // are still included.
      for (int i = 1; i < workbook.getSheetCount(); i++) {
        if (workbook.getSheet(i).getRowCount() > 0) {
          r.lastSheet = i;
        }
      }
    }

    if (fields.length > 1) {
      String cells[] = fields[1].split(":");

      if (cells.length > 0) {
        // A single cell such as "B3" sets only left 1 and top 2, so the area still extends to
        // column 255 and the open bottom.
        Point p = getCellIndex(cells[0]);
        r.left = p.x;
        r.top  = p.y;

        if (cells.length > 1) {
          Point q = getCellIndex(cells[1]);
          r.right = q.x;
          r.bottom = q.y;
        }
      }
    }
    return r;
  }
  
  private static int getSheetIndex(Workbook workbook, String sheetRange){
    return workbook.getSheetIndex(sheetRange);
  }

  /**
   * Same A1 conversion as `RangeUtil.getCellIndex`: "C10" gives (2,9).
   */
  private static Point getCellIndex(String s) {
    Point p = new Point(-1, -1);
    Matcher m = CELL.matcher(s);

    if (m.matches()) {
      String column = m.group(2);
      String row    = m.group(4);

      if (1 == column.length()) {
        p.x =  column.charAt(0) - 'A';
      } else {
        int x = 0;
        for (int i = 0; i < column.length(); i++) {
          x = x * 26 + (column.charAt(i) - 'A' + 1);
        }
        p.x = x - 1;
      }

      try {
        p.y = Integer.parseInt(row) - 1;
      } catch (NumberFormatException e) {
      }
    }
    return p;
  }

  private static final Pattern CELL        = Pattern.compile("(\\$)?([A-Z]+)(\\$)?([0-9]+)");
}
