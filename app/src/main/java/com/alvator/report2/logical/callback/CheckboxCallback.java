/*
 * Draws a checkbox on the Glint target: a square outline inset from the element's edges, plus a
 * tick or a cross when the bound value is true or the report is in preview. The pen color comes
 * from the element's "Color" property.
 */
package com.alvator.report2.logical.callback;

import com.alvator.glint.Color;
import com.alvator.glint.ColorManager;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.report2.raw.model.CallbackElement;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class CheckboxCallback implements Callback {
  public void render(CallbackElement elem, CallbackContext context) {
    String displayStyle = elem.getString("DisplayStyle");
    IGlint glint = context.getGlint();
    Dimension d = context.getSize();
    int width = d.width;
    int height = d.height;
    IGlint.PenId sp =
        glint.definePen(Pen
            .newInstance(ColorManager.lookup(elem.getString("Color")), 20));
    // The outline is inset 10 units on every side with a pen 20 units wide, so the marks inside
    // start at 20 units to stay clear of it.
    glint.drawRect(sp, glint.defineColor(Color.NONE), 10, 10, width - 20, height - 20);
    Object val = context.getDataValue();
    // If preview then force enable
    boolean enabled = context.isPreview() || "#t".equals(val) || Boolean.TRUE.equals(val);
    if (enabled) {
      int xr1 = 20;
      int xr2 = width - 20;
      int yr1 = 20;
      int yr2 = height - 20;
      // For a 200 by 200 element the tick runs from (20,100) down to (66,180) and up to (180,20);
      // an unknown DisplayStyle draws no mark.
      if ("Tick".equals(displayStyle)) {
        // Draw \
        glint.drawLine(sp, xr1, height / 2, width / 3, yr2);
        // Draw /
        glint.drawLine(sp, width / 3, yr2, xr2, yr1);
      } else if ("Cross".equals(displayStyle)) {
        glint.drawLine(sp, xr1, yr1, xr2, yr2);
        glint.drawLine(sp, xr2, yr1, xr1, yr2);
      }
    }
    // Flushes the drawing commands, so the outline is sent even when no mark was drawn.
    glint.flush();
    return;
  }

  public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle rect) {}
}
