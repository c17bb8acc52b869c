package com.alvator.barcode;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A barcode drawn as a component: given its code, angle and size, it paints itself.
 */
public interface IBarcodeBean
{
  JComponent getComponent();

  void setCode(String code);

  void setAngleDegrees(double angle);

  void setSize(Dimension size);

  void paint(Graphics g);
}
