/*
 * A Callback whose render and renderDesign methods are both empty, so it draws nothing in output
 * or in the designer.
 */
package com.alvator.report2.logical.callback;

import com.alvator.report2.raw.model.CallbackElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class BoxedInTextCallback implements Callback {

  public void render(CallbackElement elem, CallbackContext context) {
  }

  public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle r) {
  }

}
