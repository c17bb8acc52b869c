/*
 * Supplies the font, font colour, two colours, measure background and line height for drawing.
 */
package com.alvator.ensemble.cube;

import java.awt.Color;
import java.awt.Font;

public interface IStyleCallback {
    Font getFont();
    Color getFontColor();
    Color getColor1();
    Color getColor2();
    Color getMeasureBackground();

    int getLineHeight();
}
