/*
 * Adapts a Graphics2D to IGraphics2D by forwarding each call unchanged. The wrapper keeps no state
 * of its own, so colour, font, stroke and transform set through it stay on the wrapped Graphics2D
 * and affect anything else drawing with it.
 */
package com.alvator.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Hands a script's IGraphics2D calls to a Graphics2D.
 */
public class Graphics2DWrapper implements IGraphics2D {
   /**
    * There is no null check here, so a null g only fails at the first drawing call.
    */
   public Graphics2DWrapper(Graphics2D g) {
      m_G = g;
   }

   public void setColor(Color c) { m_G.setColor(c); }

   public Color getColor() { return m_G.getColor(); }

   public void setPaint(Paint p) { m_G.setPaint(p); }

   public void setFont(Font f) { m_G.setFont(f); }

   public Font getFont() { return m_G.getFont(); }

   public void setStroke(Stroke s) { m_G.setStroke(s); }

   public void draw(Shape s) { m_G.draw(s); }

   public void fill(Shape s) { m_G.fill(s); }

   public void drawLine(int x1, int y1, int x2, int y2) { m_G.drawLine(x1, y1, x2, y2); }

   public void drawRect(int x, int y, int w, int h) { m_G.drawRect(x, y, w, h); }

   public void fillRect(int x, int y, int w, int h) { m_G.fillRect(x, y, w, h); }

   public void drawOval(int x, int y, int w, int h) { m_G.drawOval(x, y, w, h); }

   public void fillOval(int x, int y, int w, int h) { m_G.fillOval(x, y, w, h); }

   public void drawString(String s, int x, int y) { m_G.drawString(s, x, y); }

   public void drawString(String s, float x, float y) { m_G.drawString(s, x, y); }

   /**
    * With a null observer, an image still loading gets no later repaint; a false result then means
    * it was not fully drawn.
    */
   public boolean drawImage(Image img, int x, int y, int w, int h) { return m_G.drawImage(img, x, y, w, h, null); }

   /**
    * Translate, rotate and scale compose with the current transform.
    */
   public void translate(double tx, double ty) { m_G.translate(tx, ty); }

   public void rotate(double theta) { m_G.rotate(theta); }

   public void scale(double sx, double sy) { m_G.scale(sx, sy); }

   private final Graphics2D m_G;
}
