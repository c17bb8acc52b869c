/*
 * Shared base for logical renderers. Subclasses supply render and getLog, and use these helpers to
 * derive geometry and styling from a raw element. buildRect assembles a logical Rectangle from the
 * raw element's position, padding, background, border and keep-together settings. insetBorder and
 * getInsetBorder compute the content area inside borders and padding. buildProperties fills a
 * DataHolder with data source parameters it does not already hold.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.graphics.BorderStyle;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.ISplittableElement;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ElementUtil;
import com.alvator.report2.util.LogicalElementUtil;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Rectangle;
import java.util.Iterator;

public abstract class BasicLogicalRenderer implements ILogicalRenderer {

   public abstract void render(LogicalRenderContext context, RawModelElement rawElement) throws RenderException;

   protected abstract ElxLoggerJ getLog();

   /**
    * Border width is removed only on sides whose border flag is set, while padding is removed on
    * all four sides. The far edges are kept as corner coordinates and turned back into width and
    * height at the end. Example: rect (0,0,100,50), border width 2 on the left only and padding 5
    * all round gives x=7, y=5, width=88, height=40.
    */
   protected void insetBorder(RawElement rawElement, LogicalElement logicalElement) {
      Rectangle r = ElementUtil.getRect(rawElement);
      int bw = RenderUtil.getBorderWidth(rawElement);
      int x1 = r.x + r.width;
      int y1 = r.y + r.height;

      if (bw > 0) {
         // left, top, right, bottom
         if (rawElement.isBorderLeft())
            r.x += bw;
         if (rawElement.isBorderTop())
            r.y += bw;
         if (rawElement.isBorderRight())
            x1 -= bw;
         if (rawElement.isBorderBottom())
            y1 -= bw;
      }

      int px1 = rawElement.getPaddingLeft();
      int px2 = rawElement.getPaddingRight();
      int py1 = rawElement.getPaddingTop();
      int py2 = rawElement.getPaddingBottom();

      r.x += px1;
      r.y += py1;

      x1 -= px2;
      y1 -= py2;

      r.width = x1 - r.x;
      r.height = y1 - r.y;

      LogicalElementUtil.setRect(logicalElement, r);
   }

   /**
    * Unlike insetBorder, this removes the border width from all four sides whatever the side flags
    * say. For example, (0,0,100,50) with border width 2 and no padding gives (2,2,96,46).
    */
   protected Rectangle getInsetBorder(RawElement rawElement) {
      Rectangle r = ElementUtil.getRect(rawElement);
      int bw = RenderUtil.getBorderWidth(rawElement);

      if (bw > 0) {
         r.x += bw;
         r.y += bw;
         r.width -= 2 * bw;
         r.height -= 2 * bw;
      }

      int px1 = rawElement.getPaddingLeft();
      int px2 = rawElement.getPaddingRight();
      int py1 = rawElement.getPaddingTop();
      int py2 = rawElement.getPaddingBottom();

      r.x += px1;
      r.y += py1;
      r.width -= (px1 + px2);
      r.height -= (py1 + py2);

      return r;
   }

   /**
    * Changes the given rectangle in place, converting each field from twips to points.
    */
   protected void convertToPoints(Rectangle r) {
      r.x = MetricConvertor.twipToPoint(r.x);
      r.y = MetricConvertor.twipToPoint(r.y);
      r.width = MetricConvertor.twipToPoint(r.width);
      r.height = MetricConvertor.twipToPoint(r.height);
   }

   protected static com.alvator.report2.logical.model.Rectangle buildRect(RawElement raw) {
      com.alvator.report2.logical.model.Rectangle rect = new com.alvator.report2.logical.model.Rectangle();

      copyRectAttrs(raw, rect);
      copyPaddingAttrs(raw, rect);
      copyBackgroundAttrs(raw, rect);
      copyBorderAttrs(raw, rect);

      // An element that is not splittable is always kept together; a splittable one uses its own
      // setting.
      boolean keepTogether = true;
      if (raw instanceof ISplittableElement) {
         keepTogether = ((ISplittableElement) raw).isKeepTogether();
      }
      rect.setKeepTogether(keepTogether);

      // The logical rectangle takes the raw element's name as its id and keeps a reference back to
      // the raw element.
      rect.setId(raw.getName());
      rect.setRaw(raw);

      return rect;
   }

   public static void copyRectAttrs(RawElement raw, LogicalElement item) {
      item.setLeft(raw.getLeft());
      item.setTop(raw.getTop());
      item.setWidth(raw.getWidth());
      item.setHeight(raw.getHeight());
   }

   public static void copyPaddingAttrs(RawElement raw, com.alvator.report2.logical.model.Rectangle item) {
      item.setPaddingLeft(raw.getPaddingLeft());
      item.setPaddingTop(raw.getPaddingTop());
      item.setPaddingRight(raw.getPaddingRight());
      item.setPaddingBottom(raw.getPaddingBottom());
   }

   public static void copyBackgroundAttrs(RawElement raw, com.alvator.report2.logical.model.Rectangle item) {
      item.setBackgroundColor(raw.getBackgroundColor());
   }

   public static void copyBorderAttrs(RawElement raw, com.alvator.report2.logical.model.Rectangle item) {
      String s = raw.getBorderStyle();

      // Style, width and color are copied only when a style is set and is not NONE. The side flags
      // and the radius are copied in every case.
      if (s != null) {
         if (!s.equals(BorderStyle.NONE.NAME)) {
            item.setBorderStyle(s);
            item.setBorderWidth(raw.getBorderWidth());
            item.setBorderColor(raw.getBorderColor());
         }
      }

      item.setBorderLeft(raw.isBorderLeft());
      item.setBorderTop(raw.isBorderTop());
      item.setBorderRight(raw.isBorderRight());
      item.setBorderBottom(raw.isBorderBottom());
      item.setBorderRadius(raw.getBorderRadius());
   }

   public static void buildProperties(DataHolder holder) {
      DataSource ds = holder.getDataSource();

      if (ds != null) {
         ReportSubstitution substitution = new ReportSubstitution();
         Iterator iter = ds.getParameterIterator();

         while (iter.hasNext()) {
            Parameter param = (Parameter) iter.next();
            String key = param.getKey();

            // A key the holder already contains keeps its value; the data source parameter is
            // ignored for that key.
            if (!holder.containsKey(key)) {
               String val = param.getValue();

               // A value starting with "=" is wrapped into the ${...} form before substitution,
               // e.g. "=a+b" becomes "${=a+b}". String.valueOf stores a null result as "null".
               if (val.startsWith("=")) {
                  val = "${" + val + "}";
               }
               holder.put(key, String.valueOf(ArgumentMap.substitute(val, substitution)));
            }
         }
      }
   }
}
