package com.alvator.graphics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * The few drawing calls a line (GLine) needs, so it can be drawn on any device.
 */
public interface ILineDrawable {
   void setColor(Color color);

   void draw(Shape shape);

   void fill(Shape shape);

   void setStroke(Stroke stroke);
}
