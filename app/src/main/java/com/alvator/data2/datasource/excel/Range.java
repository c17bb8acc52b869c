/*
 * A mutable rectangle of zero-based cell coordinates plus an inclusive sheet span. `XRangeBuilder`
 * fills it in, and `XInferSchema` and `XProcessor` consume it, both advancing `top` in place.
 */
package com.alvator.data2.datasource.excel;

public class Range {

  public int left;
  public int top;
  public int right;
  public int bottom;

  public int firstSheet;
  public int lastSheet;

  /**
   * Rejects null and any negative field. -1 is what failed cell or sheet lookups produce, so an
   * unparsed reference makes the range invalid.
   */
  public static boolean isValid(Range range) {
    if (range == null) {
      return false;
    }
    if (   (range.firstSheet < 0)
        || (range.lastSheet < 0)
        || (range.left < 0)
        || (range.top  < 0)
        || (range.right < 0)
        || (range.bottom < 0)) {
      return false;
    }
    return true;
  }

  public Range() {
  }

  public Range(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  @Override
  public String toString() {
    return "Range("
      + firstSheet + "->" + lastSheet + " [" + left + ":"
      + top + "," + right + ":" + bottom + "])";
  }

  /**
   * Two ranges are equal only when all four coordinates and both sheet indexes match.
   */
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Range)) {
      return false;
    }
    Range other = (Range) object;
    return (   other.left == this.left
            && other.top == this.top
            && other.right == this.right
            && other.bottom == this.bottom
            && other.firstSheet == this.firstSheet
            && other.lastSheet == this.lastSheet);
  }
}
