package com.alvator.barcode.fourstate;

import java.util.ArrayList;
import java.util.List;

/**
 * Royal Mail 4-State Customer Code. The characters 0-9 and A-Z stand in a 6 x 6 table; each
 * becomes four bars whose ascenders are chosen by its row and whose descenders by its column
 * (two of the four in each case). The code is framed by a start bar (ascender) and a stop bar
 * (full), and ends with a check character whose row and column are the sums of those of the data
 * characters, modulo 6.
 */
public final class RM4SCC
{
  private RM4SCC()
  {
  }

  private static final String CHARS = "012345" + "6789AB" + "CDEFGH" + "IJKLMN" + "OPQRST" + "UVWXYZ";

  /** Which two of the four bars carry the ascender (row) or descender (column), by index 0-5. */
  private static final String[] HALVES = {"0011", "0101", "0110", "1001", "1010", "1100"};

  /**
   * The bars of code, upper-cased; characters outside 0-9 and A-Z are left out.
   */
  public static List<CodeElement> getCode(final String code)
  {
    List<CodeElement> result = new ArrayList<CodeElement>();
    result.add(CodeElement.ASC);
    int rowSum = 0;
    int colSum = 0;
    String text = code == null ? "" : code.toUpperCase();
    for (int i = 0; i < text.length(); i++) {
      int index = CHARS.indexOf(text.charAt(i));
      if (index < 0) {
        continue;
      }
      int row = index / 6;
      int col = index % 6;
      rowSum += row + 1;
      colSum += col + 1;
      addChar(result, row, col);
    }
    int checkRow = rowSum % 6;
    int checkCol = colSum % 6;
    // a remainder of 0 stands for the sixth row or column
    addChar(result, checkRow == 0 ? 5 : checkRow - 1, checkCol == 0 ? 5 : checkCol - 1);
    result.add(CodeElement.BAR);
    return result;
  }

  private static void addChar(final List<CodeElement> result, final int row, final int col)
  {
    String up = HALVES[row];
    String down = HALVES[col];
    for (int i = 0; i < 4; i++) {
      boolean asc = up.charAt(i) == '1';
      boolean desc = down.charAt(i) == '1';
      result.add(asc && desc ? CodeElement.BAR : asc ? CodeElement.ASC : desc ? CodeElement.DESC : CodeElement.TRACK);
    }
  }
}
