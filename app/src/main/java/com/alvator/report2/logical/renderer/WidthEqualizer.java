/*
 * Supplies an array of integer widths through getWidths.
 */
package com.alvator.report2.logical.renderer;

public interface WidthEqualizer {
    public int[] getWidths();
}
