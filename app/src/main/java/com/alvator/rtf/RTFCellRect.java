/*
 * Holds a rectangle with a per-side border mask and writes it as a filled RTFRect followed by
 * separate RTFLine borders, one for each side selected in the mask. The setters only store values;
 * all output happens in write.
 */
package com.alvator.rtf;

import java.awt.Color;
import java.io.IOException;

public class
   RTFCellRect
extends
   RTFChunk
{
   public RTFCellRect()
   {
      super();
   }

   public void
   setLineStyle(
      String style)
   {
      m_LineStyle = style;
   }

   public void
   setLineColor(
      Color lineColor)
   {
      m_LineColor = lineColor;
   }

   public void
   setFillColor(
      Color fillColor)
   {
      m_FillColor = fillColor;
   }

   public void
   setLineWidth(
      int lineWidth)
   {
      m_LineWidth = lineWidth;
   }

   public void
   setSides(
      int sides)
   {
      m_Sides = sides;
   }

   public void
   setBounds(
      int x,
      int y,
      int width,
      int height)
   {
      m_X = x;
      m_Y = y;
      m_Width = width;
      m_Height = height;
   }

   @Override
   public void
   write(
      RTFWriter out)
   throws
      IOException
   {
      // The fill rectangle is written before the borders and gets only bounds and a fill color,
      // with no line settings.
      if (m_FillColor != null)
      {
         RTFRect rect = new RTFRect();

         rect.setBounds(m_X, m_Y, m_Width, m_Height);
         rect.setFillColor(m_FillColor);
         rect.write(out);
      }

      // Nothing is outlined when the line color is null or the side mask is 0.
      if (m_LineColor != null && m_Sides != 0)
      {
         RTFLine line = new RTFLine();

         line.setLineColor(m_LineColor);
         line.setLineStyle(m_LineStyle);
         line.setLineWidth(m_LineWidth);

         // Extend the lines so sides meet in corners

         int ext = m_LineWidth / 2;

         // Bit 2 is the top edge, 4 the right, 8 the bottom and 1 the left, drawn clockwise with
         // one RTFLine reused and reset before each write. With line width 30, ext is 15, so the
         // top line runs from x - 15 to x + width + 15.
         if ((m_Sides & 2) != 0)
         {
            line.setEnds(
               m_X - ext,
               m_Y,
               m_X + m_Width + ext,
               m_Y);
            line.write(out);
         }
         if ((m_Sides & 4) != 0)
         {
            line.setEnds(
               m_X + m_Width,
               m_Y - ext,
               m_X + m_Width,
               m_Y + m_Height + ext);
            line.write(out);
         }
         if ((m_Sides & 8) != 0)
         {
            line.setEnds(
               m_X + m_Width + ext,
               m_Y + m_Height,
               m_X - ext,
               m_Y + m_Height);
            line.write(out);
         }
         if ((m_Sides & 1) != 0)
         {
            line.setEnds(
               m_X,
               m_Y + m_Height + ext,
               m_X,
               m_Y - ext);
            line.write(out);
         }
      }
   }

// -----------------------------------------------------------------------------
// Private variables
// -----------------------------------------------------------------------------

   private String m_LineStyle;
   private int m_LineWidth;
   private Color m_LineColor;
   private Color m_FillColor;
   private int m_X;
   private int m_Y;
   private int m_Width;
   private int m_Height;
   private int m_Sides;
}
