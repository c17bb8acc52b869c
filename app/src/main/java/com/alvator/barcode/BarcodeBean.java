package com.alvator.barcode;

import com.alvator.barcode.fourstate.CodeElement;
import com.alvator.barcode.fourstate.RM4SCC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;

public class BarcodeBean extends JComponent implements IBarcodeBean
{
  private String m_Code;
  private double m_AngleRadians;

  @Override
  public JComponent getComponent()
  {
    return this;
  } // End of getComponent

  @Override
  public void setCode(final String barcode)
  {
    m_Code = barcode;
  } // End of setCode

  /**
   * Any angle is normalised into 0 to 359 and then snapped down to a quarter turn, so 450 becomes
   * 90 and -30 becomes 270. Only the four right-angle rotations are ever drawn.
   */
  @Override
  public void setAngleDegrees(double angle)
  {
    while (angle < 0) {
      angle += 360;
    }
    while (angle >= 360) {
      angle -= 360;
    }
    if (angle < 90) {
      m_AngleRadians = 0.0;
    } else if (angle < 180) {
      m_AngleRadians = Math.PI / 2.0;
    } else if (angle < 270) {
      m_AngleRadians = Math.PI;
    } else {
      m_AngleRadians = 3.0 * Math.PI / 2.0;
    }
  } // End of setAngleDegrees

  // Draws the RM4SCC bars rotated about the component centre
  @Override
  public void paint(final Graphics g)
  {

    // The background fill comes before translate and rotate, so it covers the unrotated visible
    // area.
    Graphics2D g2 = (Graphics2D) g;
    Dimension size = getSize();

    Color fillColor = getBackground();
    if (fillColor == null) {
      fillColor = Color.WHITE;
    }

    // first fill the visible area with default components background
    g2.setColor(fillColor);
    g2.fill(getVisibleRect());

    // move to the centre of the component space
    g2.translate(size.width / 2.0, size.height / 2.0);

    // rotate the graphics by the required angle
    g2.rotate(m_AngleRadians);

    // draw the bars in black
    g2.setColor(Color.BLACK);

    List<CodeElement> code = RM4SCC.getCode(m_Code);

    // Each element occupies a 3 px pitch on a 16 px tall cell, and the cell is centred on the
    // rotation point. For example, 10 elements give 30 by 16, so the origin shifts by (-15, -8).
    Dimension rect = new Dimension(code.size() * 3, 16);

    g2.translate(-rect.width / 2, -rect.height / 2);

    int x = 1;

    for (CodeElement el : code) {
      g2.drawLine(x, getTop(el), x, getBottom(el));
      x += 3;
    }
  } // End of paint

  private int getTop(final CodeElement el)
  {
    // Ascender and full bars start at the top, row 0. Descender and full bars reach row 15, and
    // the short track spans rows 6 to 10.
    return (el == CodeElement.ASC || el == CodeElement.BAR) ? 0 : 6;
  }

  private int getBottom(final CodeElement el)
  {
    return (el == CodeElement.DESC || el == CodeElement.BAR) ? 15 : 10;
  }
} // End of class BarcodeBean
