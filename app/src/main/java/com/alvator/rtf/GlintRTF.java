/*
 * Records drawing calls as RTF chunks and writes them out as one RTF document. Each init call
 * opens a new RTFPage, and later draw calls add shapes, images and text lines to that page.
 * Coordinates are shifted by the current origin and tested against a clip rectangle that pushClip
 * and popClip save and restore on a stack. Pens, colors, fonts and images come from the inherited
 * getPen, getColor, getFont and getImage. writeTo then emits a font table, a color table, the
 * global chunks and each page in order. init must run before any draw call, since m_CurrentPage is
 * null until then.
 */
package com.alvator.rtf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.AbstractGlint;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class
   GlintRTF
extends
   AbstractGlint
{
   /**
    * word2003 is only stored here and handed to every RTFImage that the image and drawRTF methods
    * create.
    */
   public
   GlintRTF(
      boolean word2003)
   {
      super();

      m_Word2003 = word2003;
   }

   public void
   addGlobal(
      RTFChunk chunk)
   {
      // Global chunks are written once, after the font and color tables and before the first page,
      // in the order they were added.
      m_Globals.add(chunk);
   }

   @Override
   public int
   getWidth()
   {
      return m_Width;
   }

   @Override
   public int
   getHeight()
   {
      return m_Height;
   }

   @Override
   public int
   getOrientation()
   {
      return m_Orientation;
   }

   @Override
   public void
   init(
      int width,
      int height,
      int orientation)
   {
      // Size and orientation are taken only while m_Orientation is still 0, so later pages keep
      // the first page's size: init(12000, 16000, 1) followed by init(9000, 9000, 2) leaves 12000
      // x 16000. A call with orientation 0 leaves this gate open for the next call.
      if (m_Orientation == 0)
      {
         m_Width = width;
         m_Height = height;
         m_Orientation = orientation;
      }

      // Every call starts a new page, and drawing goes only to the newest page.
      m_CurrentPage = new RTFPage();

      m_Pages.add(m_CurrentPage);

      // Origin and clip are reset to the full page, but m_ClipStack is left as it is.
      m_OffsetX = 0;
      m_OffsetY = 0;

      m_ClipLeft = 0;
      m_ClipTop = 0;
      m_ClipRight = m_Width;
      m_ClipBottom = m_Height;
   }

   @Override
   public void
   offsetOrigin(
      int x,
      int y)
   {
      // Unlike setOrigin, which replaces the origin, this adds to it, so nested offsets
      // accumulate.
      m_OffsetX += x;
      m_OffsetY += y;
   }

   @Override
   public void
   setOrigin(
      int x,
      int y)
   {
      m_OffsetX = x;
      m_OffsetY = y;
   }

   @Override
   public int
   getOriginX()
   {
      return m_OffsetX;
   }

   @Override
   public int
   getOriginY()
   {
      return m_OffsetY;
   }

   @Override
   public void
   setURL(
      String url,
      String tag)
   {
      // A malformed URL pushes null so that each setURL still pairs with one resetURL pop; while
      // null is on top, drawText adds no link.
      try
      {
         URL u = new URL(url);

         m_URLs.push(u);
      }
      catch (MalformedURLException mue)
      {
         m_URLs.push(null);
      }
   }

   @Override
   public void
   resetURL()
   {
      // Calling this without a matching setURL throws EmptyStackException.
      m_URLs.pop();
   }

   @Override
   public void
   drawLine(
      IGlint.PenId patId,
      int x1,
      int y1,
      int x2,
      int y2)
   {
      // The tested box spans the two end points, so a horizontal or vertical line has zero height
      // or width.
      if (notVisible(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2)))
      {
         return;
      }

      Pen pat = getPen(patId);
      byte pstyle = pat.getStyle();
      String lineStyle = RTFConstants.SOLID;

      // Pen style 2 maps to dashes, 3 to dots and any other value to solid; every shape method
      // repeats this mapping.
      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pat.getColor();

      RTFLine line = new RTFLine();

      // Lines are not trimmed to the clip; they are only dropped when they lie wholly outside it.
      line.setEnds(m_OffsetX + x1, m_OffsetY + y1, m_OffsetX + x2, m_OffsetY + y2);
      line.setLineWidth(pat.getWidth());
      line.setLineStyle(lineStyle);
      line.setLineColor(pc.getAWTColor());

      m_CurrentPage.addChunk(line);
   }

   @Override
   public void
   drawPolyline(
      IGlint.PenId patId,
      int[] xs,
      int[] ys)
   {
      if (xs.length != ys.length)
      {
         throw new IllegalArgumentException("xs length != ys length");
      }

      Pen pat = getPen(patId);
      byte pstyle = pat.getStyle();
      String lineStyle = RTFConstants.SOLID;

      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pat.getColor();

      // Points are copied with the origin added, so the caller's arrays stay unchanged.
      int[] nxs = new int[xs.length];
      int[] nys = new int[xs.length];

      for (int i = 0; i < xs.length; i++)
      {
         nxs[i] = xs[i] + m_OffsetX;
         nys[i] = ys[i] + m_OffsetY;
      }

      RTFPolyline pline = new RTFPolyline();

      pline.setPoints(nxs, nys);
      pline.setLineWidth(pat.getWidth());
      pline.setLineStyle(lineStyle);
      pline.setLineColor(pc.getAWTColor());

      m_CurrentPage.addChunk(pline);
   }

   @Override
   public void
   drawRect(
      IGlint.PenId penId,
      IGlint.ColorId brushId,
      int x,
      int y,
      int width,
      int height)
   {
      // A plain rectangle is a rounded one with zero arcs, which gives a rounding radius of 0.
      drawRoundRect(penId, brushId, x, y, width, height, 0, 0);
   }

   @Override
   public void
   drawCellRect(
      IGlint.PenId penId,
      IGlint.ColorId colId,
      int x,
      int y,
      int width,
      int height,
      int sides)
   {
      if (notVisible(x, y, width, height))
      {
         return;
      }

      Pen pat = getPen(penId);
      byte pstyle = pat.getStyle();
      String lineStyle = RTFConstants.SOLID;

      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pat.getColor();
      Color fc = getColor(colId);

      RTFCellRect rect = new RTFCellRect();

      int nx = x + m_OffsetX;
      int nw = width;

      // Only the horizontal extent is cut to the clip; y and height pass through. Example: with
      // clip 100..250, origin 0, x 60 and width 200, nw becomes 160 and nx 100, then 100 + 160 >
      // 250 cuts nw to 150.
      if (nx < m_ClipLeft)
      {
         nw -= m_ClipLeft - nx;
         nx = m_ClipLeft;
      }
      if (nx + nw > m_ClipRight)
      {
         nw = m_ClipRight - nx;
      }

      rect.setBounds(nx, m_OffsetY + y, nw, height);
      rect.setLineWidth(pat.getWidth());
      rect.setLineStyle(lineStyle);
      rect.setLineColor(pc.getAWTColor());
      rect.setFillColor(fc.getAWTColor());
      // sides is the bit mask that RTFCellRect.write reads to choose which borders to draw.
      rect.setSides(sides);

      m_CurrentPage.addChunk(rect);
   }

   @Override
   public void
   drawRoundRect(
      IGlint.PenId penId,
      IGlint.ColorId brushId,
      int x,
      int y,
      int width,
      int height,
      int arcWidth,
      int arcHeight)
   {
      if (notVisible(x, y, width, height))
      {
         return;
      }

      Pen pat = getPen(penId);
      byte pstyle = pat.getStyle();
      String lineStyle = RTFConstants.SOLID;

      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pat.getColor();
      Color fc = getColor(brushId);

      RTFRect rect = new RTFRect();

      int nx = x + m_OffsetX;
      int nw = width;

      if (nx < m_ClipLeft)
      {
         nw -= m_ClipLeft - nx;
         nx = m_ClipLeft;
      }
      if (nx + nw > m_ClipRight)
      {
         nw = m_ClipRight - nx;
      }

      rect.setBounds(nx, y + m_OffsetY, nw, height);
      rect.setLineWidth(pat.getWidth());
      rect.setLineStyle(lineStyle);
      rect.setLineColor(pc.getAWTColor());
      rect.setFillColor(fc.getAWTColor());
      // The two arc sizes are averaged into a single radius, so arcs of 10 and 20 give 15.
      rect.setRoundingRadius((arcWidth + arcHeight) / 2);

      m_CurrentPage.addChunk(rect);
   }

   @Override
   public void
   drawRoundCellRect(
      IGlint.PenId pat,
      IGlint.ColorId brush,
      int x,
      int y,
      int width,
      int height,
      int arcWidth,
      int arcHeight,
      int opt)
   {
      if (notVisible(x, y, width, height))
      {
         return;
      }

      Pen pen = getPen(pat);
      byte pstyle = pen.getStyle();
      String lineStyle = RTFConstants.SOLID;

      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pen.getColor();
      Color fc = getColor(brush);

      // The arc sizes are not used, so this builds the same RTFCellRect as drawCellRect, with opt
      // as the side mask.
      RTFCellRect rect = new RTFCellRect();

      int nx = x + m_OffsetX;
      int nw = width;

      if (nx < m_ClipLeft)
      {
         nw -= m_ClipLeft - nx;
         nx = m_ClipLeft;
      }
      if (nx + nw > m_ClipRight)
      {
         nw = m_ClipRight - nx;
      }

      rect.setBounds(nx, m_OffsetY + y, nw, height);
      rect.setLineWidth(pen.getWidth());
      rect.setLineStyle(lineStyle);
      rect.setLineColor(pc.getAWTColor());
      rect.setFillColor(fc.getAWTColor());
      rect.setSides(opt);

      m_CurrentPage.addChunk(rect);
   }

   @Override
   public void
   drawEllipse(
      IGlint.PenId pat,
      IGlint.ColorId brush,
      int x,
      int y,
      int width,
      int height)
   {
      if (notVisible(x, y, width, height))
      {
         return;
      }

      Pen pen = getPen(pat);
      byte pstyle = pen.getStyle();
      String lineStyle = RTFConstants.SOLID;

      if (pstyle == 2)
      {
         lineStyle = RTFConstants.DASHES;
      }
      if (pstyle == 3)
      {
         lineStyle = RTFConstants.DOTS;
      }

      Color pc = pen.getColor();
      Color fc = getColor(brush);

      // Unlike the rectangles, the ellipse is not cut to the clip.
      RTFEllipse rect = new RTFEllipse();

      // The offset is added to x and y only, so the last two values keep the other shapes'
      // width/height form.
      rect.setBounds(m_OffsetX + x, m_OffsetY + y, width, height);
      rect.setLineWidth(pen.getWidth());
      rect.setLineStyle(lineStyle);
      rect.setLineColor(pc.getAWTColor());
      rect.setFillColor(fc.getAWTColor());

      m_CurrentPage.addChunk(rect);
   }

   @Override
   public void
   drawPolygon(
      IGlint.PenId pat,
      IGlint.ColorId brush,
      int[] xs,
      int[] ys)
   {
   }

   @Override
   public void
   drawImage(
      IGlint.ImageId id,
      int x,
      int y)
   {
      Image img = getImage(id);
      RTFImage rimg = new RTFImage();

      // The pixel size is scaled by 20 into the units used for bounds, so a 50 x 30 image covers
      // 1000 x 600.
      int width = img.getWidth();
      int height = img.getHeight();

      if (notVisible(x, y, width * 20, height * 20))
      {
         return;
      }

      rimg.setBounds(m_OffsetX + x, m_OffsetY + y, width * 20, height * 20);
      rimg.setAlignment(9);
      rimg.setSizeMode("Clip");
      rimg.setWord2003(m_Word2003);
      rimg.setImage(getBufferedImage(img.asAWTImage(), 0, 0, width, height));

      m_CurrentPage.addChunk(rimg);
   }

   @Override
   public void
   drawScaledImage(
      IGlint.ImageId id,
      int x,
      int y,
      int width,
      int height)
   {
      // The destination width and height are used as given, not multiplied by 20, and the whole
      // image is passed with the Stretch size mode.
      if (notVisible(x, y, width, height))
      {
         return;
      }

      Image img = getImage(id);
      RTFImage rimg = new RTFImage();

      rimg.setBounds(m_OffsetX + x, m_OffsetY + y, width, height);
      rimg.setAlignment(9);
      rimg.setSizeMode("Stretch");
      rimg.setWord2003(m_Word2003);
      rimg.setImage(getBufferedImage(img.asAWTImage(), 0, 0, img.getWidth(), img.getHeight()));

      m_CurrentPage.addChunk(rimg);
   }

   @Override
   public void
   drawSubImage(
      IGlint.ImageId id,
      int x,
      int y,
      int srcx,
      int srcy,
      int srcWidth,
      int srcHeight)
   {
      // The visibility test uses the source size times 20, the same size as the bounds below.
      if (notVisible(x, y, srcWidth * 20, srcHeight * 20))
      {
         return;
      }

      Image img = getImage(id);
      RTFImage rimg = new RTFImage();

      rimg.setBounds(m_OffsetX + x, m_OffsetY + y, srcWidth * 20, srcHeight * 20);
      rimg.setAlignment(9);
      rimg.setSizeMode("Clip");
      rimg.setWord2003(m_Word2003);
      // Only the source region is copied into the chunk's image, through getBufferedImage.
      rimg.setImage(getBufferedImage(img.asAWTImage(), srcx, srcy, srcWidth, srcHeight));

      m_CurrentPage.addChunk(rimg);
   }

   @Override
   public void
   drawScaledSubImage(
      IGlint.ImageId id,
      int x,
      int y,
      int dstWidth,
      int dstHeight,
      int srcx,
      int srcy,
      int srcWidth,
      int srcHeight)
   {
      if (notVisible(x, y, dstWidth, dstHeight))
      {
         return;
      }

      Image img = getImage(id);
      RTFImage rimg = new RTFImage();

      // The destination box sets the bounds, while the source rectangle only selects which pixels
      // are copied.
      rimg.setBounds(m_OffsetX + x, m_OffsetY + y, dstWidth, dstHeight);
      rimg.setAlignment(9);
      rimg.setSizeMode("Stretch");
      rimg.setWord2003(m_Word2003);
      rimg.setImage(getBufferedImage(img.asAWTImage(), srcx, srcy, srcWidth, srcHeight));

      m_CurrentPage.addChunk(rimg);
   }

   @Override
   public void
   drawText(
      IGlint.FontId fontId,
      IGlint.ColorId colorId,
      int x,
      int y,
      int align,
      String text)
   {
      // Empty text adds nothing to the page.
      if (text.length() == 0)
      {
         return;
      }

      Font font = getFont(fontId);
      TextLayout tl = getTextLayout(font, text);
      // The layout advance is scaled by 20 and widened by GAP_PERCENT, with MIN_GAP as the floor.
      // An advance of 40.0 gives 800 + 120 = 920, and an advance of 10.0 gives 200 + 100 = 300.
      int width = (int)(tl.getAdvance() * 20);
      int rightGap = (width * GAP_PERCENT) / 100;

      if (rightGap < MIN_GAP)
      {
         rightGap = MIN_GAP;
      }

      width += rightGap;

      String alignment = "Left";

      // align 2 right-aligns and 3 centers by moving x left by the full or half width, so x names
      // the right edge or the center; any other value is left-aligned.
      if (align == 2)
      {
         alignment = "Right";
         x -= width;
      }
      else if (align == 3)
      {
         alignment = "Center";
         x -= width / 2;
      }

      // The tested box runs from the top of the text, y minus the scaled ascent, down to the
      // baseline at y.
      if (notVisible(x, y - (int)(tl.getAscent() * 20), width, (int)(tl.getAscent() * 20)))
      {
         return;
      }

      TextLine line = new TextLine();

      line.setAlignment(alignment);
      // The line is placed by its top edge, found the same way as in the visibility test.
      line.setBounds(m_OffsetX + x, (int)(m_OffsetY + y - (tl.getAscent() * 20)), width);
      line.setFont(fontId.id, font.getStyle(), font.getSize());
      line.setUnderline(font.isUnderlined());
      line.setStrikethrough(font.isStrikethrough());
      // fontId.id goes to the chunk as it is, while the color id is reduced by one to stay in step
      // with buildColorTable, which leaves out the first m_ColorList entry.
      line.setFontColor(colorId.id - 1);
      // Only a non-null URL on top of the stack becomes a link.
      if (m_URLs.size() > 0 && m_URLs.get(m_URLs.size() - 1) != null)
      {
         line.setURL(m_URLs.get(m_URLs.size() - 1).toExternalForm());
      }
      line.setLine(text);

      m_CurrentPage.addChunk(line);
   }

   @Override
   public void
   drawJustifiedText(
      IGlint.FontId fontId,
      IGlint.ColorId colorId,
      int x,
      int y,
      int width,
      String text)
   {
      // Justified text is written as plain left-aligned text, and width is not used.
      drawText(fontId, colorId, x, y, 1, text);
   }

   @Override
   public void
   drawRotatedText(
      IGlint.FontId fontId,
      IGlint.ColorId colorId,
      int x,
      int y,
      int width,
      int height,
      String text)
   {
   }

   @Override
   public void
   drawRotatedJustifiedText(
      IGlint.FontId fontId,
      IGlint.ColorId colorId,
      int x,
      int y,
      int width,
      int height,
      String text)
   {
   }

   @Override
   public void
   drawRTF(
      int x,
      int y,
      int width,
      int height,
      String rtf)
   {
      // The RTF string is parsed into a group tree and painted by RtfGraphicsWalker into an ARGB
      // image. That image is then placed on the page as a chunk, the same way drawImage places
      // one.
      try
      {
         byte[] b = rtf.getBytes("UTF-8");
         ByteArrayInputStream is = new ByteArrayInputStream(b);
         RtfReader reader = new RtfReader(is);
         RtfGroup rg = reader.getTreeRoot();
         // Integer division drops the remainder, so width 1010 gives w 50 and bounds of 1000. A
         // size under 20 gives 0, which BufferedImage rejects, and the catch below logs that
         // exception.
         int w = width / 20;
         int h = height / 20;
         BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g2d = (Graphics2D)img.getGraphics();

         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
         g2d.clipRect(0, 0, w, h);
   
         Rectangle bounds = new Rectangle(0, 0, w, h);
   
         rg.walk(new RtfGraphicsWalker(bounds, g2d));

         g2d.dispose();
         img.flush();

         RTFImage rimg = new RTFImage();

         // The visibility test comes after rendering, so an invisible box is still parsed and
         // painted before it is dropped.
         if (notVisible(x, y, w * 20, h * 20))
         {
            return;
         }

         rimg.setBounds(m_OffsetX + x, m_OffsetY + y, w * 20, h * 20);
         rimg.setAlignment(9);
         rimg.setSizeMode("Clip");
         rimg.setWord2003(m_Word2003);
         rimg.setImage(img);

         m_CurrentPage.addChunk(rimg);
      }
      catch (Exception e)
      {
         // Any parse or rendering failure is only logged, and nothing is added to the page.
         m_Log.error("Can't drawRTF: " + e, e);
      }
   }

   @Override
   public void
   pushClip(
      int x,
      int y,
      int width,
      int height)
   {
      // The stacked rectangle holds right/bottom in its width/height fields
      Rectangle r = new Rectangle(m_ClipLeft, m_ClipTop, m_ClipRight, m_ClipBottom);

      m_ClipStack.push(r);

      // The new clip is the intersection of the current clip with the rectangle moved by the
      // origin, so nested pushes can only shrink it.
      m_ClipLeft = Math.max(m_ClipLeft, m_OffsetX + x);
      m_ClipTop = Math.max(m_ClipTop, m_OffsetY + y);
      m_ClipRight = Math.min(m_ClipRight, m_OffsetX + x + width);
      m_ClipBottom = Math.min(m_ClipBottom, m_OffsetY + y + height);
   }

   @Override
   public void
   pushClip(
      int x,
      int y,
      int width,
      int height,
      int radiusX,
      int radiusY,
      int sides)
   {
      // Radii and side flags are ignored, and the clip becomes the plain rectangle.
      pushClip(x, y, width, height);
   }

   @Override
   public void
   popClip()
   {
      // Restores the bounds saved by the matching pushClip; popping an empty stack throws
      // EmptyStackException.
      Rectangle r = m_ClipStack.pop();

      m_ClipLeft = r.x;
      m_ClipTop = r.y;
      m_ClipRight = r.width;
      m_ClipBottom = r.height;
   }

   @Override
   public void
   flush()
   {
   }

   public void
   dispose()
   {
      // Each page is told to release its resources.
      for (RTFPage p : m_Pages)
      {
         p.dispose();
      }
   }

   public void
   writeTo(
      Writer out)
   throws
      IOException
   {
      // Output order is font table, color table, global chunks, then each page. A page break goes
      // between pages but not after the last, so three pages get two breaks.
      RTF rtf = new RTF(out);
      FontTable ft = buildFontTable();

      rtf.write(ft);

      ColorTable ct = buildColorTable();

      rtf.write(ct);

      rtf.write(m_Globals);

      Iterator<RTFPage> iter = m_Pages.iterator();

      while (iter.hasNext())
      {
         rtf.write(iter.next());

         if (iter.hasNext())
         {
            rtf.newPage();
         }
      }

      // close is reached only when every write succeeded; an IOException skips it.
      rtf.close();
   }

   /**
    * Creates a TextLayout object for a given string.
    */
   protected TextLayout
   getTextLayout(
      Font font,
      String str)
   {
      // The layout carries only the font attribute. Its render context has no transform, with
      // antialiasing and fractional metrics off.
      AttributedString as = new AttributedString(str);

      as.addAttribute(TextAttribute.FONT, font.getAWTFont());

      FontRenderContext frc = new FontRenderContext( null, false, false );

      return new TextLayout(as.getIterator(), frc);
   }

   protected FontTable
   buildFontTable()
   {
      FontTable table = new FontTable();

      for (Font font : m_FontList)
      {
         String name = font.getName();

         // The name Serif is written as Times New Roman, and all other names pass through
         // unchanged.
         if ("Serif".equals(name))
         {
            name = "Times New Roman";
         }
         table.addFont(name);
      }
      return table;
   }

   protected ColorTable
   buildColorTable()
   {
      ColorTable table = new ColorTable();
      // m_ColorList must hold at least one entry, or this first next() throws
      // NoSuchElementException.
      Iterator<Color> iter = m_ColorList.iterator();
      Color c = iter.next(); // skip the first entry

      while (iter.hasNext())
      {
         c = iter.next();

         table.addColor(c.getAWTColor());
      }
      return table;
   }

   protected BufferedImage
   getBufferedImage(
      java.awt.Image awtimg,
      int srcx,
      int srcy,
      int srcw,
      int srch)
   {
      BufferedImage outimg = null;
      int tw = awtimg.getWidth(null);
      int th = awtimg.getHeight(null);

      // If the whole image is requested and it is already a BufferedImage, that object itself is
      // returned. Otherwise the region is drawn into a new ARGB image of srcw x srch.
      if (srcx == 0 &&
          srcy == 0 &&
          srcw == tw &&
          srch == th)
      {
         if (awtimg instanceof BufferedImage)
         {
            outimg = (BufferedImage)awtimg;
         }
         else
         {
            outimg = new BufferedImage(srcw, srch, BufferedImage.TYPE_INT_ARGB);

            Graphics g = outimg.getGraphics();

            g.drawImage(awtimg, 0, 0, null);
            g.dispose();
         }
      }
      else
      {
         outimg = new BufferedImage(srcw, srch, BufferedImage.TYPE_INT_ARGB);

         Graphics g = outimg.getGraphics();

         // The eight-coordinate drawImage copies the source rectangle at srcx, srcy to the new
         // image's origin at the same size.
         g.drawImage(awtimg, 0, 0, srcw, srch, srcx, srcy, srcx + srcw, srcy + srch, null);
         g.dispose();
      }
      return outimg;
   }

   protected boolean
   notVisible(
      int x,
      int y,
      int width,
      int height)
   {
      // Returns true only when the box, moved by the origin, lies wholly outside the clip, and
      // touching an edge counts as outside. Example: with clip right 500, x 480 and origin 20, 500
      // >= 500, so the box is dropped. Callers pass coordinates before the origin is added.
      if (x + m_OffsetX >= m_ClipRight)
      {
         return true;
      }
      if (y + m_OffsetY >= m_ClipBottom)
      {
         return true;
      }
      if ((x + m_OffsetX) + width <= m_ClipLeft)
      {
         return true;
      }
      if ((y + m_OffsetY) + height <= m_ClipTop)
      {
         return true;
      }
      return false;
   }

// -----------------------------------------------------------------------------
// Private variables
// -----------------------------------------------------------------------------

   private boolean m_Word2003;
   /**
    * Page size and orientation, set by the first init call only.
    */
   private int m_Width;
   private int m_Height;
   private int m_Orientation;
   /**
    * Origin added to every drawn coordinate.
    */
   private int m_OffsetX;
   private int m_OffsetY;

   /**
    * The current clip is held as edges rather than width and height, and each init resets it to
    * the page.
    */
   private int m_ClipLeft;
   private int m_ClipTop;
   private int m_ClipRight;
   private int m_ClipBottom;
   private RTFPage m_CurrentPage;
   private List<RTFChunk> m_Globals = new ArrayList<RTFChunk>();
   private List<RTFPage> m_Pages = new ArrayList<RTFPage>();
   /**
    * The top of this stack supplies the link for drawText.
    */
   private Stack<URL> m_URLs = new Stack<URL>();
   /**
    * Saved clips, restored by popClip.
    */
   private Stack<Rectangle> m_ClipStack = new Stack<Rectangle>();
   private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GlintRTF.class);

   /**
    * Extra width added to each text box, as a percentage of the scaled advance.
    */
   public static final int GAP_PERCENT = 15;
   public static final int MIN_GAP = 100;
}
