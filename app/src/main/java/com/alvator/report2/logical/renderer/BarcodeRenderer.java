/*
 * Turns a raw Barcode into logical output. The control source is resolved to a string and
 * BasicBarcodeRenderer draws the barcode from it. The image is then taken from the barcode and
 * wrapped in an Image inside a Rectangle built from the raw element. That rectangle is added to
 * the render context. An invisible barcode, or one left without an image, adds nothing.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.barcode.BasicBarcodeRenderer;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.Barcode;
import com.alvator.report2.raw.model.RawModelElement;

import java.awt.Image;
import java.util.concurrent.atomic.AtomicInteger;

public class BarcodeRenderer extends BasicLogicalRenderer {

   public void render(LogicalRenderContext context, RawModelElement rawElement) throws RenderException {
      Barcode barcode = (Barcode) rawElement;
      if (!barcode.isVisible()) {
         return;
      }

      BasicBarcodeRenderer renderer = new BasicBarcodeRenderer();
      // The value may be null when the control source yields no data; it is passed to the barcode
      // renderer unchanged.
      String value = getValue(context, barcode);
      renderer.render(barcode, value);

      // The image is read from the barcode object itself after the render call, not from a return
      // value.
      Image image = barcode.getImage();
      if (image != null) {
         com.alvator.report2.logical.model.Image i = new com.alvator.report2.logical.model.Image();
         i.setImage(image);

         // The image is placed in the area inside the borders and padding, while the enclosing
         // rectangle keeps the raw element's full bounds.
         insetBorder(barcode, i);

         Rectangle rect = buildRect(barcode);
         rect.setCurvedClip(true);
         rect.setPaddedClip(true);
         i.setRaw(barcode);
         // The counter is static and shared by every report in the JVM, so it is read and
         // advanced atomically.
         i.setPicture("Barcode_" + m_ImageId.getAndIncrement());
         i.setSizeMode("Clip");
         i.setHorizontalAlign(Alignment.CENTER.NAME);
         i.setVerticalAlign(Alignment.CENTER.NAME);

         rect.addLogicalElement(i);
         context.addElement(rect);
      }
   }

   protected String getValue(LogicalRenderContext context, Barcode raw) {
      Object val = ControlSourceProcessor.getData(raw.getControlSource());
      if (val != null) {
         // Non-string data is converted with String.valueOf, so an Integer 42 becomes "42".
         return String.valueOf(val);
      }
      return null;
   }

   protected ElxLoggerJ getLog() {
      return m_Log;
   }

   private static final AtomicInteger m_ImageId = new AtomicInteger(1);
   public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BarcodeRenderer.class);

}
