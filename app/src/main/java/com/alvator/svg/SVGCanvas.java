/*
 * Batik Swing canvas that can be resized at run time by changing its preferred size and laying out
 * its grandparent container again.
 */
package com.alvator.svg;

import java.awt.Dimension;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.SVGUserAgent;

public class SVGCanvas extends JSVGCanvas
{
   public SVGCanvas(SVGUserAgent ua)
   {
      super(ua, true, false);
   }

   public void setMySize(Dimension size)
   {
      setPreferredSize(size);
      invalidate();
      getParent().getParent().validate();
   }
}
