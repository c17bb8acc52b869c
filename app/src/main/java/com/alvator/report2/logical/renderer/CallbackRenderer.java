/*
 * Renders a raw callback element. It looks up a Callback for the element's type from the
 * IRmlCallbackFactory obtained through Elixir and lets it draw into a Rectangle built from the
 * element. The callback talks back through MyCallbackContext. That context exposes the content
 * area inside borders and padding, data, parameters, script evaluation and files. It also turns
 * images or Glint output into logical elements in that rectangle. Once the callback returns, the
 * rectangle is passed to RenderUtil.growShrinkRectangle and added to the render context, so output
 * must be added during the callback's render call.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data;
import com.alvator.data2.DataTable;
import com.alvator.glint.GlintOutput;
import com.alvator.glint.IGlint;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.IRmlCallbackFactory;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.callback.Callback;
import com.alvator.report2.logical.callback.CallbackContext;
import com.alvator.report2.logical.model.ByteArray;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.CallbackElement;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ContextSubstitution;
import com.alvator.repository.RMLFileObject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class CallbackRenderer extends BasicLogicalRenderer {

   public void render(LogicalRenderContext context, RawModelElement rawElement) throws RenderException {
      CallbackElement raw = (CallbackElement) rawElement;
      if (!raw.isVisible()) {
         return;
      }

      Rectangle rect = buildRect(raw);
      rect.setCurvedClip(true);

      String callbackType = raw.getType();

      IRmlCallbackFactory factory = Elixir.get(IRmlCallbackFactory.class);
      Callback callback = factory.getCallback(callbackType);

      // When no callback is registered for the type, the error is logged and the empty rectangle
      // is still sized and added.
      if (callback != null) {
         callback.render(raw, new MyCallbackContext(context, raw, rect));
      } else {
         m_Log.error("No Callback found for type: " + callbackType);
      }

      // This runs after the callback, so it sees whatever children the callback added.
      RenderUtil.growShrinkRectangle(rect);

      context.addElement(rect);
   }

   protected ElxLoggerJ getLog() {
      return m_Log;
   }

   /**
    * A source starting with "=" is evaluated as a script by the current RenderStack's engine. Any
    * other non-empty source is read by name from the context's data, and a null or empty source
    * gives null.
    */
   static Object evaluateControlSource(LogicalRenderContext context, String controlSource) {
      if (StringUtil.notEmpty(controlSource)) {
         if (controlSource.startsWith("=")) {
            RenderStack stack = RenderStack.current();
            return stack.getScriptEngine().evaluate(controlSource);
         } else {
            Data data = context.getData();
            return data.getObject(controlSource);
         }
      }
      return null;
   }

   /**
    * Shared across all instances and incremented atomically; it only makes picture names
    * distinct.
    */
   static final AtomicInteger m_ImageId = new AtomicInteger(1);

   private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CallbackRenderer.class);

   /**
    * m_Rectangle is computed once, at construction, from getInsetBorder and is shared by getSize,
    * getRect, getGlint and setImage. A setHeight call therefore changes the height those methods
    * use afterwards. getRect returns a copy, so callers cannot alter the shared rectangle through
    * it.
    */
   private class MyCallbackContext implements CallbackContext {
      public MyCallbackContext(LogicalRenderContext context, CallbackElement raw, ILogicalElementHolder parent) {
         m_Context = context;
         m_Raw = raw;
         m_Parent = parent;
         m_Rectangle = getInsetBorder(raw);
      }

      public String getControlSource() {
         return m_Raw.getControlSource().toString();
      }

      public CallbackElement getRaw() {
         return m_Raw;
      }

      /**
       * Image output is forced for every MIME type other than Glint and PDF, even when the raw
       * element does not ask for it. For a PDF render, an image is shown only when isShowAsImage
       * is set. Despite its name, the local glint holds the requiresImage result.
       */
      public boolean showAsImage() {
         boolean glint = requiresImage();
         return m_Raw.isShowAsImage() || glint;
      }

      private boolean requiresImage() {
         boolean requires = true;

         MimeType type = m_Context.getMimeType();

         if (MimeTypes.GLINT().equals(type)) {
            requires = false;
         } else if (MimeTypes.PDF().equals(type)) {
            requires = false;
         }

         return requires;
      }

      public Dimension getSize() {
         return new Dimension(m_Rectangle.width, m_Rectangle.height);
      }

      public java.awt.Rectangle getRect() {
         return new java.awt.Rectangle(m_Rectangle.x, m_Rectangle.y, m_Rectangle.width, m_Rectangle.height);
      }

      public void setHeight(int height) {
         m_Rectangle.height = height;
      }

      /**
       * Always false for this context.
       */
      public boolean isPreview() {
         return false;
      }

      public String substitute(String controlSource, String prefix, String suffix) {
         return ContextSubstitution.substitute(m_Context, controlSource, prefix, suffix);
      }

      public IFontMeasurer getFontMeasurer(Font font) {
         return m_Context.getFontMeasurer(font);
      }

      public Object evaluate(String script, String name) {
         RenderStack stack = RenderStack.current();
         return stack.getScriptEngine().evaluate(script, "callback script", name);
      }

      public String getParameter(String name) {
         Parameter param = m_Raw.getParameter(name);
         if (param != null) {
            return param.getValue();
         }
         return null;
      }

      public Data getData() {
         return m_Context.getData();
      }

      public DataTable getDataTable(String name, Properties args) {
         return m_Context.getDataTable(name, args);
      }

      /**
       * The report-id overload returns null.
       */
      public DataTable getDataTable(String reportId, Object[] args) {
         return null;
      }

      public Object getDataValue() {
         return evaluateControlSource(m_Context, m_Raw.getControlSource().toString());
      }

      /**
       * Drawing goes into an in-memory buffer sized to the content area. Only flush wraps the
       * buffer in a Glint element at the content-area position and adds it to the parent, so a
       * callback that never flushes adds nothing. The buffer is never reset, so each flush adds
       * another Glint element holding every byte written so far.
       */
      public IGlint getGlint() {
         final ByteArrayOutputStream baos = new ByteArrayOutputStream();

         final IGlint glint = new GlintOutput(baos) {
            public void flush() {
               super.flush();

               Glint g = new Glint();

               g.setLeft(m_Rectangle.x);
               g.setTop(m_Rectangle.y);
               g.setWidth(m_Rectangle.width);
               g.setHeight(m_Rectangle.height);

               g.setRaw(m_Raw);

               ByteArray ba = new ByteArray();
               ba.setBytes(baos.toByteArray());

               g.setByteArray(ba);
               addOutput(g);
            }
         };

         glint.init(m_Rectangle.width, m_Rectangle.height, 1);
         return glint;
      }

      /**
       * The image fills the content area in Zoom mode, centred, under a picture name made distinct
       * by the shared counter.
       */
      public void setImage(BufferedImage bufferedImage) {
         Image i = new Image();

         i.setLeft(m_Rectangle.x);
         i.setTop(m_Rectangle.y);
         i.setWidth(m_Rectangle.width);
         i.setHeight(m_Rectangle.height);
         i.setRaw(m_Raw);
         i.setPicture("CallbackImage" + m_ImageId.getAndIncrement());
         i.setSizeMode("Zoom");
         i.setHorizontalAlign(Alignment.CENTER.NAME);
         i.setVerticalAlign(Alignment.CENTER.NAME);
         i.setImage(bufferedImage);

         addOutput(i);
      }

      /**
       * Once the parent holds more than one element, its keep-together flag is turned off. The
       * cast to Rectangle holds because render always passes the Rectangle it built as the parent.
       */
      public void addOutput(LogicalElement element) {
         m_Parent.addLogicalElement(element);

         if (((Rectangle) m_Parent).getLogicalElementCount() > 1) {
            ((Rectangle) m_Parent).setKeepTogether(false);
         }
      }

      public RMLFileObject getFile(String filename) throws FileNotFoundException {
         return RenderStack.current().getFile(filename);
      }

      LogicalRenderContext m_Context;
      CallbackElement m_Raw;
      ILogicalElementHolder m_Parent;
      java.awt.Rectangle m_Rectangle;
   }
}
