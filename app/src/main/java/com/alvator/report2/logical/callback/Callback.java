/*
 * Contract for element renderers: render draws an element's output through a CallbackContext and
 * may throw RenderException, while renderDesign paints a designer preview into a given rectangle.
 */
package com.alvator.report2.logical.callback;

import com.alvator.report2.RenderException;
import com.alvator.report2.raw.model.CallbackElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface Callback {
  public void render(CallbackElement elem, CallbackContext context) throws RenderException;

  public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle rect);
}
