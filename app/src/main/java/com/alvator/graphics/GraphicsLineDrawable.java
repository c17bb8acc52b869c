/*
 * Lets a line draw itself on a Graphics2D by forwarding each call; colour and stroke set here stay
 * on that Graphics2D for later drawing by other code.
 */
package com.alvator.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Draws lines on a Graphics2D.
 */
public class GraphicsLineDrawable implements ILineDrawable {
   public GraphicsLineDrawable(Graphics2D g) {
      m_G = g;
   }

   public void setColor(Color color) {
      m_G.setColor(color);
   }

   public void draw(Shape shape) {
      m_G.draw(shape);
   }

   public void fill(Shape shape) {
      m_G.fill(shape);
   }

   public void setStroke(Stroke stroke) {
      m_G.setStroke(stroke);
   }

   private final Graphics2D m_G;
}
