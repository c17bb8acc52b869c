package com.alvator.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The line graphics object. The arrowheads are drawn to behind the 
 * specified line coordinates with respect to the slope of the line.
 *
 */
public class GLine {
   /**
    * A basic stroke that is used for drawing the arrow heads. 
    */
   public static final BasicStroke ARROW_STROKE = new BasicStroke();
   
   /**
    * Holds the string representation of symmetric arrow head.
    */
   public static final String SYMMETRIC_ARROW = "Symmetric-Arrow";
   
   /**
    * Holds the string representation of arrow head.
    */
   public static final String ARROW = "Arrow";
   
   /**
    * Holds the string representation of diamond head.
    */
   public static final String DIAMOND = "Diamond";
   
   /**
    * Holds the string representation of open arrow head.
    */
   public static final String OPEN_ARROW = "Open-Arrow";
   
   /**
    * Holds the string representation of square head.
    */
   public static final String SQUARE = "Square";
   
   /**
    * Holds the string representation of line head.
    */
   public static final String LINE = "Line";
   
   /**
    * Holds the string representation of round head.
    */
   public static final String ROUND = "Round";
   
   /**
    * Representation of no type line head.
    */
   public static final String NONE = "None";
   
   /**
    * The supported line head styles.
    */
   static final String[] ARROW_STYLES = {
         SYMMETRIC_ARROW,
         ARROW,
         DIAMOND,
         OPEN_ARROW,
         SQUARE,
         LINE,
         ROUND
   };

   /**
    * Color of the first arrowhead.
    */
   private Color m_Arrow1Color = Color.BLACK;
   
   /**
    * Color of the second arrowhead.
    */
   private Color m_Arrow2Color = Color.BLACK;
   
   /**
    * Style of the first arrowhead.
    */
   private String m_ArrowStyle1;
   
   /**
    * Style of the second arrowhead.
    */
   private String m_ArrowStyle2;
   
   /**
    * Style of the line stroke.
    */
   private BorderStyle m_LineStyle;
   
   /**
    * Width of the stroke.
    */
   private int m_LineWidth;

   /**
    * Stroke color to fill the line.
    */
   private Color m_LineColor = Color.BLACK;

   /**
    * Line object to hold the coordinates.
    */
   private Line2D m_Line2D = new Line2D.Double();

   /**
    * Width of the first arrowhead.
    */
   private int m_Arrow1Width;

   /**
    * Width of the second arrowhead.
    */
   private int m_Arrow2Width;
   
   /**
    * Draws the line and its arrowheads.
    */
   public void draw(ILineDrawable g) {
      g.setColor(m_LineColor);
      // A NONE line style skips the line itself, but the arrowheads are still drawn.
      if (m_LineStyle.ID != BorderStyle.NONE_ID) {
         g.setStroke(BorderStyle.getStroke(m_LineWidth, m_LineStyle.ID));
         
         // Each inset is how far the drawn line is pulled back from that end, so the stroke ends
         // where the head begins.
         int inset1 = insetArrow(m_ArrowStyle1, m_Arrow1Width);
         int inset2 = insetArrow(m_ArrowStyle2, m_Arrow2Width);
         if (inset1 <= 0 && inset2 <= 0)
            g.draw(m_Line2D);
         else {
            // Shorten the line to render according to arrow
            double x1 = m_Line2D.getX1();
            double y1 = m_Line2D.getY1();
            double x2 = m_Line2D.getX2();
            double y2 = m_Line2D.getY2();
            // The angle points from end 2 toward end 1. Moving against it shortens end 1, and
            // moving along it shortens end 2.
            double rad = Math.atan2(y1 - y2, x1 - x2);
            if (inset1 > 0) {
               // For a horizontal line from (100,0) to (0,0) with inset1 = 6, x1 moves to 94.
               x1 -= Math.cos(rad) * inset1;
               y1 -= Math.sin(rad) * inset1;
            }
            if (inset2 > 0) {
               x2 += Math.cos(rad) * inset2;
               y2 += Math.sin(rad) * inset2;
            }
            
            g.draw(new Line2D.Double(x1, y1, x2, y2));
         }
      }
      
      drawArrows(g);
   }
   
   /**
    * Returns the distance to trim the line in order to stop drawing at the beginning of arrow.
    * 
    * @param style The arrow type of the line end
    * @param width The width of the arrow that is relative to the line width
    * 
    * @return The number of points to trim from the line end
    */
   public static int insetArrow(String style, int width) {
      if (ARROW.equals(style))
         return width * 3 / 2;
      if (DIAMOND.equals(style))
         return width / 2;
      if (SYMMETRIC_ARROW.equals(style))
         return width / 2;
      if (ROUND.equals(style))
         return width / 2;
      if (OPEN_ARROW.equals(style))
         return width / 2;
      
      return 0;
   }
   
   /**
    * Draws the arrow heads for the line based upon the specified style attributes. 
    */
   private void drawArrows(ILineDrawable g) {
      // The arrows are drawn with a default stroke so the line's dash pattern does not break up
      // their outlines.
      g.setStroke(ARROW_STROKE);
      // A null or "None" style draws no head at that end.
      if (m_ArrowStyle1 != null && !NONE.equals(m_ArrowStyle1))
         drawArrow(g, m_ArrowStyle1, 1, m_Arrow1Width, m_Arrow1Color, true);
      if (m_ArrowStyle2 != null && !NONE.equals(m_ArrowStyle2))
         drawArrow(g, m_ArrowStyle2, 2, m_Arrow2Width, m_Arrow2Color, false);
   }

   /**
    * Draws the arrow object to the graphics g2d. Creates the arrow with specified style  and 
    * color attributes. Each head is positioned at the specified point of the line and with respect 
    * to the line slope.
    * 
    * @param g2d The drawable to draw the arrow on
    * @param style The style of the arrowhead
    * @param end The end id of the line
    * @param width The width of the arrowhead
    * @param color The color of the head
    * @param reverse The flag to indicate the drawing direction
    */
   public void drawArrow(ILineDrawable g2d, String style, int end, int width, Color color,
         boolean reverse) {
      Shape s = null;
      boolean filled = true;

      // Each shape is built with the line running along the x axis near the origin, and is then
      // rotated and moved to the endpoint.
      double rad = Math.atan2(m_Line2D.getY1() - m_Line2D.getY2(), m_Line2D.getX1()
            - m_Line2D.getX2());

      float hw = width / 2.0f;
      //Create shape behind the line end point with respect to the line slope
      if (SYMMETRIC_ARROW.equals(style)) {
         GeneralPath p = new GeneralPath();
         p.moveTo(-20.0f, 0.0f);
         p.lineTo(width, -hw);
         p.lineTo(width, hw);
         p.closePath();
         s = p;
      } else if (ARROW.equals(style)) {
         GeneralPath p = new GeneralPath();
         p.moveTo(-20.0f, 0.0f);
         p.lineTo(width * 2, -hw);
         p.lineTo(width * 2, hw);
         p.closePath();
         s = p;
      } else if (DIAMOND.equals(style)) {
         GeneralPath p = new GeneralPath();
         p.moveTo(-20.0f, 0.0f);
         p.lineTo(hw, -hw);
         p.lineTo(width, 0.0f);
         p.lineTo(hw, hw);
         p.closePath();
         s = p;
      } else if (OPEN_ARROW.equals(style)) {
         //Draw open arrow outline
         filled = false;
         GeneralPath p = new GeneralPath();
         // Only the open arrow is stroked. It uses a solid stroke at the line width, not
         // ARROW_STROKE.
         g2d.setStroke(BorderStyle.getStroke(m_LineWidth, BorderStyle.SOLID_ID));
         p.moveTo(width * 2, -hw);
         p.lineTo(0.0f, 0.0f);
         p.lineTo(width * 2, hw);
         s = p;
      } else if (SQUARE.equals(style)) {
         s = new Rectangle2D.Double(-20, -hw, width, width);
      } else if (LINE.equals(style)) {
         s = new Rectangle2D.Double(-20, -hw, width / 6.0, width);
      } else if (ROUND.equals(style)) {
         s = new Ellipse2D.Double(-20, -hw, width, width);
      }

      // An unknown style name draws nothing.
      if (s == null)
         return;

      double x = 0, y = 0;
      if (end == 1) {
         x = m_Line2D.getX1();
         y = m_Line2D.getY1();
      } else {
         x = m_Line2D.getX2();
         y = m_Line2D.getY2();
      }
      
      // End 1 is drawn with reverse set, which turns the shape 180 degrees so it faces the
      // opposite way from the end-2 head.
      if (reverse)
         rad += Math.PI;
      
      AffineTransform at = new AffineTransform();
      // The rotation is made about the endpoint and then translated to it. The shape's origin
      // lands on (x, y) along the line's direction.
      at.rotate(rad, x, y);
      at.translate(x, y);
      s = at.createTransformedShape(s);

      g2d.setColor(color);
      if (filled)
         g2d.fill(s);
      else
         g2d.draw(s);
   }

   /**
    * Sets the line drawing style attribute.
    * 
    * @param style The border style type
    */
   public void setLineStyle(BorderStyle style) {
      m_LineStyle = style;
   }

   /**
    * Sets the line width attribute.
    * 
    * @param width The line width
    */
   public void setLineWidth(int width) {
      m_LineWidth = width;
   }

   /**
    * Sets the line color attribute.
    * 
    * @param rgb The line color 
    */
   public void setLineColor(Color rgb) {
      m_LineColor = rgb;
   }

   /**
    * Sets the color of the first arrow.
    * 
    * @param rgb The arrow color
    */
   public void setArrow1Color(Color rgb) {
      m_Arrow1Color = rgb;
   }

   /**
    * Sets the color of the second arrow.
    * 
    * @param rgb The arrow color
    */
   public void setArrow2Color(Color rgb) {
      m_Arrow2Color = rgb;
   }

   /**
    * @return The rectangular bounds of this line
    */
   public Rectangle2D getBounds2D() {
      return m_Line2D.getBounds2D();
   }

   /**
    * @return The bounds of this line
    */
   public Rectangle getBounds() {
      return m_Line2D.getBounds();
   }

   /**
    * Returns the java line object.
    */
   public Line2D getLine2D() {
      return m_Line2D;
   }

   /**
    * Sets the arrow style for the first arrow.
    * 
    * @param style The arrow style
    */
   public void setArrowStyle1(String style) {
      m_ArrowStyle1 = style;
   }

   /**
    * Sets the arrow style for the second arrow.
    * 
    * @param style The arrow style
    */
   public void setArrowStyle2(String style) {
      m_ArrowStyle2 = style;
   }

   /**
    * Sets the width of the first arrow.
    * 
    * @param width The arrow width
    */
   public void setArrowWidth1(int width) {
      m_Arrow1Width = width;
   }

   /**
    * Sets the width of the second arrow.
    * 
    * @param width The arrow width
    */
   public void setArrowWidth2(int width) {
      m_Arrow2Width = width;
   }

   /**
    * Sets the color of the first arrow.
    * 
    * @param rgb The arrow color
    */
   public void setArrowColor1(Color rgb) {
      m_Arrow1Color = rgb;
   }

   /**
    * Sets the color of the second arrow.
    * 
    * @param rgb The arrow color
    */
   public void setArrowColor2(Color rgb) {
      m_Arrow2Color = rgb;
   }

   /**
    * Sets the line coordinate.
    * 
    * @param x1 The x-coordinate of the line start point
    * @param y1 The y-coordinate of the line start point
    * @param x2 The x-coordinate of the line end point
    * @param y2 The y-coordinate of the line end point
    */
   public void setLine(double x1, double y1, double x2, double y2) {
      m_Line2D.setLine(x1, y1, x2, y2);
   }

   /**
    * Sets the line points.
    * 
    * @param p1 The line start point
    * @param p2 The line end point
    */
   public void setLine(Point2D p1, Point2D p2) {
      m_Line2D.setLine(p1, p2);
   }
}
