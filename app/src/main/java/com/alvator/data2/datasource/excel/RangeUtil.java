/*
 * Converts an A1-style cell reference, with optional $ markers, to a zero-based Point with the
 * column in x and the row in y. Any string that does not match leaves the result at (-1,-1).
 */
package com.alvator.data2.datasource.excel;

import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeUtil {

  public static Point getCellIndex(String s) {
    Point p = new Point(-1, -1);
    Matcher m = CELL.matcher(s);
    // `matches` needs the whole string to fit, so lowercase letters or extra text leave both
    // coordinates at -1.
    if (m.matches()) {
      String column = m.group(2);
      String row    = m.group(4);

      // Every letter counts in base 26: "AB" gives (0+1)*26+1 = 27.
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
        // "B12" gives row 11. A row too long for an int keeps y at -1 while x is already set.
        p.y = Integer.parseInt(row) - 1;
      } catch (NumberFormatException e) {
      }
    }
    return p;
  }

  private static final Pattern CELL = Pattern.compile("(\\$)?([A-Z]+)(\\$)?([0-9]+)");
}
