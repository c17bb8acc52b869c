/*
 * The contract for a canvas panel that exposes its Swing component and its diagram and provides
 * cut, copy and paste.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.corego.Diagram;

import java.awt.Component;

public interface ICanvasPanel
{
  public Component getComponent();


  public Diagram getDiagram();


  public void cut();


  public void copy();


  public void paste();
}
