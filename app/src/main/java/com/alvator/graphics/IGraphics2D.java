/*
 * Declares, with java.awt.Graphics2D signatures, the calls scripts draw with, so an implementation
 * such as Graphics2DWrapper can forward each one unchanged.
 */
package com.alvator.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * The drawing calls a report script may make on an image or map (its "g").
 */
public interface IGraphics2D {
   void setColor(Color c);

   Color getColor();

   void setPaint(Paint p);

   void setFont(Font f);

   Font getFont();

   void setStroke(Stroke s);

   void draw(Shape s);

   void fill(Shape s);

   void drawLine(int x1, int y1, int x2, int y2);

   void drawRect(int x, int y, int w, int h);

   void fillRect(int x, int y, int w, int h);

   void drawOval(int x, int y, int w, int h);

   void fillOval(int x, int y, int w, int h);

   void drawString(String s, int x, int y);

   void drawString(String s, float x, float y);

   /**
    * w and h give the box the image is scaled into; the result tells whether it was drawn
    * completely.
    */
   boolean drawImage(Image img, int x, int y, int w, int h);

   void translate(double tx, double ty);

   void rotate(double theta);

   void scale(double sx, double sy);
}
