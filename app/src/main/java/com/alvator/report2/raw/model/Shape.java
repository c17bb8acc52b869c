/*
 * Interface for a drawable element that has a bounding rectangle and a child rectangle, a name and
 * an icon, and a link back to its model element.
 */
package com.alvator.report2.raw.model;

import java.awt.Graphics2D;

import javax.swing.Icon;

public interface Shape
{
    public java.awt.Rectangle getRect();
    public void      setRect(java.awt.Rectangle rect);
    public java.awt.Rectangle getChildRect();
    public String    getName();
    public Icon      getIcon();
    public void      draw(Graphics2D g2d);

    public void      getRect(java.awt.Rectangle rect);
    
    public RawModelElement getModel();
}
