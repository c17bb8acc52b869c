package com.alvator.graphics.font;

/**
 * Gives the measurer of a font for the device a pipeline renders to.
 */
public interface IFontMeasurerFactory {
   IFontMeasurer getInstance(Font font);
}
