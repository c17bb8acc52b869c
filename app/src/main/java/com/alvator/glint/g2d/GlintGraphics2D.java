/*
 * Draws graphics commands given in twips onto a Java2D Graphics2D and, while a link is set,
 * records the area each drawn item covers. The constructor scales the graphics by 1/20 and by the
 * zoom, so callers pass twips, while m_Transform follows only the zoom and origin moves and maps
 * link shapes into zoomed twips. Fonts, colours, images, pens and strings are registered in a
 * Glint2DContext and referred to by ids; draw calls look them up there and set the graphics' pen,
 * font and colour through it. Text and RTF calls scale up by 20 around their drawing and undo it
 * afterwards, and flush reverses the constructor's scaling.
 */
package com.alvator.glint.g2d;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GRectangle;
import com.alvator.graphics.util.WaveStroke;
import com.alvator.rtf.RtfGraphicsWalker;
import com.alvator.rtf.RtfGroup;
import com.alvator.rtf.RtfReader;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.text.AttributedString;

public class GlintGraphics2D implements IGlint, GraphicsCodes
{
  /**
   * Uses 100% zoom, so only the twip-to-point scaling applies.
   */
  public GlintGraphics2D(final Graphics2D ag)
  {
    this(ag, 100.0);
  } //GlintGraphics2D


  /**
   * The two scales compose: 1440 twips at 150% zoom becomes 1440 × 0.05 = 72 points, then × 1.5 =
   * 108 device units.
   */
  public GlintGraphics2D(final Graphics2D ag, final double zoomPercent)
  {
    g = ag;
    m_ZoomPercent = zoomPercent;

    // The context is built on the graphics before it is scaled, and render later draws through the
    // context's graphics field.
    cxt = new Glint2DContext(g);

    //coordinates are in twips (20 per point), so draw at 5%
    g.scale(5.0/100.0, 5.0/100);
    g.scale(m_ZoomPercent/100.0, m_ZoomPercent/100);

    // Only the zoom goes into m_Transform, not the 1/20 factor, so link shapes and getOriginX/Y
    // are in zoomed twips.
    m_Transform.scale(m_ZoomPercent/100.0, m_ZoomPercent/100);
  } //GlintGraphics2D


  /**
   * Stores the page size and map mode; in this class they are only returned by the three getters
   * below.
   */
  @Override  //IGlint
  public void init(final int width, final int height, final int mapmode)
  {
    m_Width = width;
    m_Height = height;
    m_Orientation = mapmode;
  } //init


  public int getWidth()
  {
    return m_Width;
  } //getWidth


  public int getHeight()
  {
    return m_Height;
  } //getHeight


  public int getOrientation()
  {
    return m_Orientation;
  } //getOrientation


  public URLMap getURLMap()
  {
    return cxt.getURLMap();
  } //getURLMap


  public FontId defineFont(final Font font)
  {
    return cxt.addFont(font);
  }


  public ColorId defineColor(final Color color)
  {
    // Color.NONE is matched by identity and given id 0, which the draw methods read as no fill.
    if (color == Color.NONE) {
      return ID_COLOR_NONE;  //for transparent
    }

    return cxt.addColor(color);
  }


  public ImageId defineImage(final Image image)
  {
    return cxt.addImage(image);
  }


  public PenId definePen(final Pen pen)
  {
    // Pen.NONE is matched by identity and given id 0, which the draw methods read as no border.
    if (pen == Pen.NONE) {
      return ID_PEN_NONE;
    }

    return cxt.addPen(pen);
  }


  @Override
  public StringId defineString()
  {
    // The returned id names a slot that setString fills; drawn text refers to it with a character
    // in the range handled by substitute.
    return cxt.addString();
  } //defineString


  @Override
  public void setString(final StringId id, final String s)
  {
    cxt.setString(id, s);
  } //setString


  public Font getFont(final FontId id)
  {
    return cxt.getFont(id);
  }


  public Color getColor(final ColorId id)
  {
    return cxt.getColor(id);
  }


  public Image getImage(final ImageId id)
  {
    return cxt.getImage(id);
  }


  public Pen getPen(final PenId id)
  {
    return cxt.getPen(id);
  }


  public String getString(final StringId id)
  {
    return cxt.getString(id);
  }


  /*
   * Write commands
   */

  public void drawLine(final PenId pen, final int x1, final int y1, final int x2, final int y2)
  {
    // The pen is applied to the graphics before drawing; lines and polylines register no link
    // area.
    cxt.setPen(pen);

    g.drawLine(x1, y1, x2, y2);
  } //drawLine


  public void drawPolyline(final PenId pen, final int [] xPts, final int [] yPts)
  {
    cxt.setPen(pen);

    final GeneralPath p = new GeneralPath();
    // Needs at least one point, since an empty array throws here, and the y array must be at least
    // as long as the x array.
    p.moveTo(xPts[0], yPts[0]);

    for (int i=1; i<xPts.length; i++) {
      p.lineTo(xPts[i], yPts[i]);
    }

    g.draw(p);
  } //drawPolyline


  public void drawRect(final PenId pen, final ColorId background, final int x, final int y, final int w, final int h)
  {
    drawCellRect(pen, background, x, y, w, h, 15);
  } //drawRect


  public void drawCellRect(final PenId pen, final ColorId background,
                           final int x, final int y, final int w, final int h, int borders)
  {
    // Builds a GRectangle whose background and border are set only for non-zero ids, so id 0
    // leaves that part undrawn.
    final Rectangle r = new Rectangle(x, y, w, h);
    final GRectangle rect = new GRectangle(r);

    if (background.id != 0) {
      final java.awt.Color color = cxt.getColor(background).getAWTColor();
      rect.setBackground(color);
    }

    if (pen.id != 0) {
      final Pen seg = cxt.getPen(pen);
      // Border style, width and colour all come from the registered pen, and borders is passed
      // through unchanged.
      rect.setBorder(BorderStyle.get(seg.getStyle()), seg.getWidth(), seg.getColor().getAWTColor(), borders);
    }

    rect.draw(g);

    // GRectangle receives its colours directly rather than through cxt, so the context's
    // remembered colour is cleared after drawing.
    cxt.setColor(null);  //reset the current colour

    if (cxt.hasURL()) {
      // The link area is the rectangle's own outline, which includes any rounded corners.
      addURLShape(cxt, rect.getShape());
    }
  } //drawCellRect


  public void drawRoundRect(final PenId pen, final ColorId background,
                            final int x, final int y, final int w, final int h, final int arcWidth, final int arcHeight)
  {
    drawRoundCellRect(pen, background, x, y, w, h, arcWidth, arcHeight, 15);
  } //drawRoundRect


  public void drawRoundCellRect(final PenId pen, final ColorId background,
                                final int x, final int y, final int w, final int h,
                                final int arcWidth, final int arcHeight, int borders)
  {
    final Rectangle r = new Rectangle(x, y, w, h);
    final GRectangle rect = new GRectangle(r);

    if (background.id != 0) {
      final java.awt.Color color = cxt.getColor(background).getAWTColor();
      rect.setBackground(color);
    }

    // The radius is set before the border, in both branches below.
    rect.setBorderRadius(arcWidth, arcHeight);

    if (pen.id != 0) {
      final Pen seg = cxt.getPen(pen);
      rect.setBorder(BorderStyle.get(seg.getStyle()), seg.getWidth(), seg.getColor().getAWTColor(), borders);
    } else {
      // A zero-width border draws nothing; it only gives the fill path its rounded sides.
      rect.setBorder(BorderStyle.SOLID, 0, null, borders);
    }

    rect.draw(g);

    cxt.setColor(null);  //reset the current colour

    if (cxt.hasURL()) {
      addURLShape(cxt, rect.getShape());
    }
  } //drawRoundCellRect


  public void drawEllipse(final PenId pen, final ColorId background, final int x, final int y, final int w, final int h)
  {
    // Ellipses are filled and outlined by render, which places the ellipse in the bounding box x,
    // y, w, h.
    render(pen, background, new Ellipse2D.Float(x, y, w, h));
  } //drawEllipse


  public void drawPolygon(final PenId pen, final ColorId background, final int [] xPts, final int [] yPts)
  {
    final GeneralPath p = new GeneralPath();
    p.moveTo(xPts[0], yPts[0]);

    for (int i=1; i<xPts.length; i++) {
      p.lineTo(xPts[i], yPts[i]);
    }

    // Closing the path joins the last point back to the first, so the outline and fill form one
    // closed shape.
    p.closePath();

    render(pen, background, p);
  } //drawPolygon


  public void drawImage(final ImageId image, final int x, final int y)
  {
    final Image img = cxt.getImage(image);

    // Each image pixel becomes 20 twips, one point: a 100-pixel-wide image spans 2000 twips, which
    // is 100 units at 100% zoom.
    final int w = img.getWidth() * 20;  //in twips
    final int h = img.getHeight() * 20;
    g.drawImage(img.asAWTImage(), x, y, w, h, null);

    if (cxt.hasURL()) {
      final Rectangle r = new Rectangle(x, y, w, h);
      addURLShape(cxt, r);
    }
  } //drawImage


  public void drawScaledImage(final ImageId image, final int x, final int y, final int w, final int h)
  {
    final Image img = cxt.getImage(image);
    // This drawImage overload takes corner coordinates, so the whole image is stretched into
    // x..x+w by y..y+h.
    g.drawImage(img.asAWTImage(), x, y, x+w, y+h, 0, 0, img.getWidth(), img.getHeight(), null);

    if (cxt.hasURL()) {
      final Rectangle r = new Rectangle(x, y, w, h);
      addURLShape(cxt, r);
    }
  } //drawScaledImage


  public void drawSubImage(final ImageId image, final int x, final int y,
                           final int srcX, final int srcY, final int srcW, final int srcH)
  {
    final Image img = cxt.getImage(image);

    // The source region is in pixels and the output is sized at one point per pixel: srcW 50 gives
    // w 1000 twips.
    final int w = srcW * 20;  //in twips
    final int h = srcH * 20;
    g.drawImage(img.asAWTImage(), x, y, x+w, y+h, srcX, srcY, srcX+srcW, srcY+srcH, null);

    if (cxt.hasURL()) {
      final Rectangle r = new Rectangle(x, y, w, h);
      addURLShape(cxt, r);
    }
  } //drawSubImage


  public void drawScaledSubImage(final ImageId image, final int x, final int y, final int w, final int h,
                                 final int srcX, final int srcY, final int srcW, final int srcH)
  {
    final Image img = cxt.getImage(image);
    // Unlike drawSubImage, the destination size is given, so the pixel region is stretched to w by
    // h twips.
    g.drawImage(img.asAWTImage(), x, y, x+w, y+h, srcX, srcY, srcX+srcW, srcY+srcH, null);

    if (cxt.hasURL()) {
      final Rectangle r = new Rectangle(x, y, w, h);
      addURLShape(cxt, r);
    }
  } //drawScaledSubImage


  public void offsetOrigin(final int x, final int y)
  {
    // Both transforms are moved alike so that link shapes registered later follow the new origin.
    g.translate(x, y);

    // m_Transform was scaled by the zoom before this translate, so x and y are unzoomed twips,
    // matching the graphics.
    m_Transform.translate(x, y);
  } //offsetOrigin


  /**
   * Moves by the difference from the current translation, so that repeated calls do not add up.
   * The current translation is converted back to unzoomed units before the difference is taken.
   */
  public void setOrigin(final int x, final int y)
  {
    // Example at 200% zoom after offsetOrigin(100, 0): translateX is 200, so ox is 100;
    // setOrigin(300, 0) then moves by 200, and translateX becomes 600.
    final double ox = m_Transform.getTranslateX() * 100 / m_ZoomPercent;
    final double oy = m_Transform.getTranslateY() * 100 / m_ZoomPercent;

    //move relative to the current origin, backwards as well as forwards
    g.translate(-ox + x, -oy + y);

    m_Transform.translate(-ox + x, -oy + y);
  } //setOrigin


  public int getOriginX()
  {
    // Returns the zoomed translation, not the value passed in: at 200% zoom, setOrigin(300, 0)
    // gives 600 here.
    return (int)m_Transform.getTranslateX();
  } //getOriginX


  public int getOriginY()
  {
    return (int)m_Transform.getTranslateY();
  } //getOriginY

  /*
   * Set attributes
   */

  public void setURL(final String url, final String target)
  {
    // While a URL is set, each drawing call that checks cxt.hasURL adds its covered area to the
    // URL map until resetURL.
    cxt.setURL(url, target);
  } //setURL


  public void resetURL()
  {
    cxt.resetURL();
  } //resetURL

  /*
   * Clipping
   */

  public void pushClip(final int x, final int y, final int w, final int h)
  {
    if (ENABLE_CLIPPING) {
      // Saves the current clip on the context's stack before narrowing it; clipRect intersects
      // with the existing clip, and each push needs a matching popClip.
      cxt.pushClip(g.getClip());
      g.clipRect(x, y, w, h);
    }
  } //pushClip


  public void pushClip(final int x, final int y, final int w, final int h, final int arcWidth, final int arcHeight,
                       final int borders)
  {
    if (ENABLE_CLIPPING) {
      cxt.pushClip(g.getClip());

      final Rectangle r = new Rectangle(x, y, w, h);
      final GRectangle rect = new GRectangle(r);
      rect.setBorderRadius(arcWidth, arcHeight);

      // As in drawRoundCellRect, the zero-width border only gives the outline its shape; the shape
      // is intersected with the clip and never drawn.
      rect.setBorder(BorderStyle.SOLID, 0, java.awt.Color.RED, borders);

      final Shape s = rect.getShape();
      g.clip(s);
    }
  } //pushClip


  public void popClip()
  {
    if (ENABLE_CLIPPING) {
      final Shape clip = cxt.popClip();
      // Restores the clip saved by the latest pushClip; a saved null means no clip, which
      // setClip(null) restores.
      g.setClip(clip);
    }
  } //popClip

  /*
   * Text
   */

  public void drawText(final FontId font, final ColorId color, final int x, final int y, final int just, String text)
  {
    // Empty text draws nothing and registers no link area; null text throws here, before the try.
    if (text.length() == 0) {
      return;
    }

    try {
      cxt.setFont(font);
      cxt.setColor(color.id);

      // Translating to the anchor, then scaling by 20, cancels the constructor's 1/20 so the font
      // draws at its point size; both steps are reversed after drawing.
      g.translate(x, y);
      g.scale(20, 20);

      // Substitution runs before measuring, so the advance and the link area cover the replacement
      // strings.
      text = substitute(text);

      final FontRenderContext frc = g.getFontRenderContext();
      final AttributedString as = new AttributedString(text);
      as.addAttribute(TextAttribute.FONT, g.getFont());
      as.addAttribute(TextAttribute.FOREGROUND, g.getColor());

      if (cxt.isFontUnderlined()) {
        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      }

      if (cxt.isFontStrikethrough()) {
        as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      }

      // The layout is used to measure the advance; the text itself is drawn below with drawString
      // and the graphics' current font.
      final TextLayout tl = new TextLayout(as.getIterator(), frc);

      float xOffset = 0.0f;
      final float twidth = tl.getAdvance();

      // just 2 ends the text at x and just 3 centres it on x: an advance of 60 gives offsets of
      // -60 and -30; any other value starts the text at x.
      if (just == 2) {
        xOffset = -twidth;
      } else if (just == 3) {
        xOffset = -twidth/2.0f;
      }

      g.drawString(text, xOffset, 0.0f);

      if (cxt.isFontUnderlined() || cxt.isFontStrikethrough()) {
        final java.awt.Font font2d = g.getFont();
        // Line metrics give offsets from the baseline in the scaled space, and each line spans
        // exactly the measured advance starting at xOffset.
        final LineMetrics lm = font2d.getLineMetrics(text, frc);

        if (cxt.isFontUnderlined()) {
          final float lineOffset = lm.getUnderlineOffset();
          final float lineThickness = lm.getUnderlineThickness();

          g.setStroke(new BasicStroke(lineThickness));
          final GeneralPath path = new GeneralPath();
          path.moveTo(xOffset, lineOffset);
          path.lineTo(xOffset + twidth, lineOffset);
          g.draw(path);
        }

        if (cxt.isFontStrikethrough()) {
          final float lineOffset = lm.getStrikethroughOffset();
          final float lineThickness = lm.getStrikethroughThickness();

          g.setStroke(new BasicStroke(lineThickness));
          final GeneralPath path = new GeneralPath();
          path.moveTo(xOffset, lineOffset);
          path.lineTo(xOffset + twidth, lineOffset);
          g.draw(path);
        }
      }

      g.scale(1.0/20, 1.0/20);
      // After these two calls the graphics transform is as it was on entry, so the link rectangle
      // below is built in twips.
      g.translate(-x, -y);

      //register the text bounds as the link area
      if (cxt.hasURL()) {
        final float h = tl.getAscent();
        final float height = h + tl.getDescent();

        // Point values are multiplied by 20 back to twips: with ascent 10, descent 3, advance 60
        // and just 3 the area is (x-600, y-200, 1200, 260).
        final Rectangle2D.Float r = new Rectangle2D.Float(x+xOffset*20, y-h*20, twidth*20, height*20);
        addURLShape(cxt, r);
      }
    }

    catch (Exception e) {
      // The failure is logged with all arguments and not rethrown, so drawing continues with the
      // next command.
      m_Log.error("Error in drawText(" + font.id + "," + color.id + "," +
                  x + "," + y + "," + just + "," + text + ") : " + e, e);
    }
  } //drawText


  public void drawJustifiedText(final FontId font, final ColorId color, final int x, final int y,
                                final int width, String text)
  {
    if (text.length() == 0) {
      return;
    }

    try {
      cxt.setFont(font);
      cxt.setColor(color.id);

      g.translate(x, y);
      g.scale(20, 20);

      text = substitute(text);

      final FontRenderContext frc = g.getFontRenderContext();
      final AttributedString as = new AttributedString(text);
      as.addAttribute(TextAttribute.FONT, g.getFont());
      as.addAttribute(TextAttribute.FOREGROUND, g.getColor());

      if (cxt.isFontUnderlined()) {
        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      }

      if (cxt.isFontStrikethrough()) {
        as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      }

      final TextLayout tl = new TextLayout(as.getIterator(), frc);
      // The width arrives in twips and the graphics is scaled by 20, so it is divided by 20: a
      // width of 2000 twips justifies to 100 points.
      final TextLayout jtl = tl.getJustifiedLayout(width/20.0f);

      // Drawing through the layout renders the attributes set above, including underline and
      // strikethrough, so no lines are drawn by hand here.
      jtl.draw(g, 0.0f, 0.0f);

      g.scale(1.0/20, 1.0/20);
      g.translate(-x, -y);

      //register the text bounds as the link area
      if (cxt.hasURL()) {
        final float h = jtl.getAscent();
        final float height = h + jtl.getDescent();

        // The link area spans the full requested width from x, since justified text fills it.
        final Rectangle2D.Float r = new Rectangle2D.Float(x, y-h*20, width, height*20);
        addURLShape(cxt, r);
      }
    }

    catch (Exception e) {
      m_Log.error("Error in drawJustifiedText(" + font.id + "," + color.id + "," +
                  x + "," + y + "," + width + "," + text + ") : " + e, e);
    }
  } //drawJustifiedText


  public void drawRotatedText(final FontId font, final ColorId color, final int x, final int y,
                              final int justification, final int angle, String text)
  {
    if (text.length() == 0) {
      return;
    }

    try {
      cxt.setFont(font);
      cxt.setColor(color.id);

      //degrees to radians, negated so that positive angles turn anticlockwise
      final double rangle = -angle*Math.PI/180;

      // The order is translate, rotate about the anchor, then scale; the steps are reversed in the
      // opposite order after drawing.
      g.translate(x, y);
      g.rotate(rangle, 0.0, 0.0);
      g.scale(20, 20);

      text = substitute(text);

      final FontRenderContext frc = g.getFontRenderContext();
      final AttributedString as = new AttributedString(text);
      as.addAttribute(TextAttribute.FONT, g.getFont());
      as.addAttribute(TextAttribute.FOREGROUND, g.getColor());

      if (cxt.isFontUnderlined()) {
        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      }

      if (cxt.isFontStrikethrough()) {
        as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      }

      final TextLayout tl = new TextLayout(as.getIterator(), frc);

      float xOffset = 0.0f;
      final float twidth = tl.getAdvance();

      // Same offsets as drawText: 2 ends the text at the anchor, 3 centres it, and other values
      // start it there.
      if (justification == 2) {
        xOffset = -twidth;
      } else if (justification == 3) {
        xOffset = -twidth/2.0f;
      }

      g.drawString(text, xOffset, 0.0f);

      if (cxt.isFontUnderlined() || cxt.isFontStrikethrough()) {
        final java.awt.Font font2d = g.getFont();
        final LineMetrics lm = font2d.getLineMetrics(text, frc);

        if (cxt.isFontUnderlined()) {
          final float lineOffset = lm.getUnderlineOffset();
          final float lineThickness = lm.getUnderlineThickness();

          g.setStroke(new BasicStroke(lineThickness));
          final GeneralPath path = new GeneralPath();
          path.moveTo(xOffset, lineOffset);
          path.lineTo(xOffset + twidth, lineOffset);
          g.draw(path);
        }

        if (cxt.isFontStrikethrough()) {
          final float lineOffset = lm.getStrikethroughOffset();
          final float lineThickness = lm.getStrikethroughThickness();

          g.setStroke(new BasicStroke(lineThickness));
          final GeneralPath path = new GeneralPath();
          path.moveTo(xOffset, lineOffset);
          path.lineTo(xOffset + twidth, lineOffset);
          g.draw(path);
        }
      }

      g.scale(1.0/20, 1.0/20);
      g.rotate(-rangle, 0.0, 0.0);
      g.translate(-x, -y);

      //register the rotated text bounds as the link area
      if (cxt.hasURL()) {
        final float h = tl.getAscent();
        final float height = h + tl.getDescent();

        final Rectangle2D.Float r = new Rectangle2D.Float(x+xOffset*20, y-h*20, twidth*20, height*20);
        // The unrotated twip rectangle is turned about the anchor by the same angle, so the link
        // area matches the slanted text; angle 90 gives rangle -π/2.
        final java.awt.geom.AffineTransform af = java.awt.geom.AffineTransform.getRotateInstance(rangle, x, y);
        final Shape s = af.createTransformedShape(r);

        addURLShape(cxt, s);
      }
    }

    catch (Exception e) {
      m_Log.error("Error in drawRotatedText(" + font.id + "," + color.id + "," +
                  x + "," + y + "," + justification + "," + angle + "," + text + ") : " + e, e);
    }
  } //drawRotatedText


  public void drawRotatedJustifiedText(final FontId font, final ColorId color, final int x, final int y,
                                       final int width, final int angle, String text)
  {
    if (text.length() == 0) {
      return;
    }

    try {
      cxt.setFont(font);
      cxt.setColor(color.id);

      //degrees to radians, negated so that positive angles turn anticlockwise
      final double rangle = -angle*Math.PI/180;

      g.translate(x, y);
      g.rotate(rangle, 0.0, 0.0);
      g.scale(20, 20);

      text = substitute(text);

      final FontRenderContext frc = g.getFontRenderContext();
      final AttributedString as = new AttributedString(text);
      as.addAttribute(TextAttribute.FONT, g.getFont());
      as.addAttribute(TextAttribute.FOREGROUND, g.getColor());

      if (cxt.isFontUnderlined()) {
        as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      }

      if (cxt.isFontStrikethrough()) {
        as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      }

      final TextLayout tl = new TextLayout(as.getIterator(), frc);
      // Width in twips divided by 20 gives points, matching the scale by 20 applied above.
      final TextLayout jtl = tl.getJustifiedLayout(width/20.0f);

      jtl.draw(g, 0.0f, 0.0f);

      g.scale(1.0/20, 1.0/20);
      g.rotate(-rangle, 0.0, 0.0);
      g.translate(-x, -y);

      //register the rotated text bounds as the link area
      if (cxt.hasURL()) {
        final float h = jtl.getAscent();
        final float height = h + jtl.getDescent();

        // The rectangle starts at the anchor and spans the full width before being rotated about
        // (x, y).
        final Rectangle2D.Float r = new Rectangle2D.Float(x, y-h*20, width, height*20);
        final java.awt.geom.AffineTransform af = java.awt.geom.AffineTransform.getRotateInstance(rangle, x, y);
        final Shape s = af.createTransformedShape(r);

        addURLShape(cxt, s);
      }
    }

    catch (Exception e) {
      m_Log.error("Error in drawRotatedText(" + font.id + "," + color.id + "," +
                   x + "," + y + "," + width + "," + angle + "," + text + ") : " + e, e);
    }
  } //drawRotatedJustifiedText

  /*
   * Other
   */

  public void drawRTF(final int x, final int y, final int width, final int height, final String s)
  {
    try {
      // RtfReader reads a byte stream, so the string is encoded as UTF-8 first.
      final byte [] buf = s.getBytes("UTF-8");
      final ByteArrayInputStream is = new ByteArrayInputStream(buf);
      final RtfReader reader = new RtfReader(is);
      final RtfGroup root = reader.getTreeRoot();
      // Integer division truncates the twip area to whole points: 1450 twips becomes 72.
      final Rectangle r = new Rectangle(x/20, y/20, width/20, height/20);
      // The walker draws in points, so the graphics is scaled by 20 for it and back afterwards.
      g.scale(20, 20);
      final RtfGraphicsWalker walker = new RtfGraphicsWalker(r, g);
      root.walk(walker);
      g.scale(1.0/20, 1.0/20);
    }

    catch (Exception e) {
      m_Log.error("Error in drawRTF(): " + e, e);
    }
  } //drawRTF


  public void flush()
  {
    //undo the zoom and the initial 5% scaling
    m_Transform.scale(100/m_ZoomPercent, 100/m_ZoomPercent);

    // Drawing on the graphics after this call uses its original scale rather than twips; the
    // origin translations are not undone.
    g.scale(100/m_ZoomPercent, 100/m_ZoomPercent);
    g.scale(20, 20);
  } //flush


  //characters 0xE000-0xEFFF refer to strings set with setString()
  private String substitute(final String text)
  {
    final StringBuilder sb = new StringBuilder();

    final int length = text.length();
    for (int i=0; i<length; i++) {
      final char ch = text.charAt(i);
      // The mask keeps the top four bits, so 0xE000 to 0xEFFF match: 0xE005 becomes string id 5.
      if ((ch & 0xF000) == 0xE000) {
        final StringId id = new StringId(ch-0xE000);
        final String s = getString(id);
        // If no string was set for that id, the character is kept as it is.
        if (s != null) {
          sb.append(s);
        } else {
          sb.append(ch);
        }
      } else {
        sb.append(ch);
      }
    }

    return sb.toString();
  } //substitute


  private void render(final PenId pen, final ColorId background, final Shape s)
  {
    // The fill is drawn before the outline, so the border lies on top of the fill's edge.
    if (background.id != 0) {
      cxt.setColor(background.id);
      cxt.g.fill(s);
    }

    if (pen.id != 0) {
      cxt.setPen(pen);
      cxt.g.draw(s);
    }

    // Unlike the other draw methods, the shape is passed on without a hasURL check.
    addURLShape(cxt, s);
  } //render


  //maps the shape through the current origin and zoom before registering it
  private void addURLShape(final Glint2DContext context, final Shape s)
  {
    // createTransformedShape returns a new shape in zoomed twips, shifted by the current origin;
    // the caller's shape is not changed.
    context.addURLShape(m_Transform.createTransformedShape(s));
  } //addURLShape


  public static Stroke getStroke(final int penwidth, final int brushStyle)
  {
    // Brush styles other than 1 to 7 get the shared one-unit plain stroke, and penwidth is
    // ignored.
    Stroke stroke = PLAIN_STROKE;

    if (brushStyle == 1) {
      stroke = new BasicStroke(penwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    } else if (brushStyle == 2) {
      // Dash patterns are multiples of the pen width: width 2 gives 10 on and 4 off.
      final float dash [] = {penwidth * 5, penwidth * 2};
      stroke = new BasicStroke(penwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dash, 0.0f);
    } else if (brushStyle == 3) {
      final float dot [] = {penwidth, penwidth};
      stroke = new BasicStroke(penwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dot, 0.0f);
    } else if (brushStyle == 4) {
      // Each pattern uses butt caps, mitred joins with a miter limit of 20, and starts at phase 0.
      final float dashdot [] = {penwidth, penwidth, penwidth * 5, penwidth};
      stroke = new BasicStroke(penwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dashdot, 0.0f);
    } else if (brushStyle == 5) {
      final float dashdotdot [] = {penwidth, penwidth, penwidth, penwidth, penwidth * 5, penwidth};
      stroke = new BasicStroke(penwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dashdotdot, 0.0f);
    } else if (brushStyle == 6) {
      stroke = new WaveStroke(20.0f, penwidth * 5, penwidth/2.0f);
    } else if (brushStyle == 7) {
      stroke = new com.alvator.glint.g2d.DoubleStroke(penwidth);
    }

    return stroke;
  } //getStroke


  private int m_Width;
  private int m_Height;
  private int m_Orientation;

  /**
   * The target graphics; its transform is changed by the constructor, origin calls, text calls and
   * flush.
   */
  private final Graphics2D g;

  private final Glint2DContext cxt;

  private final double m_ZoomPercent;
  /**
   * Tracks the graphics' zoom and translations but not its 1/20 scale; used to map link shapes and
   * to report the origin.
   */
  private final AffineTransform m_Transform = new AffineTransform();

  /**
   * When false, pushClip and popClip do nothing and drawing is never clipped.
   */
  private static final boolean ENABLE_CLIPPING = true;
  private static final boolean AVOID_TEXTLAYOUT = true;

  /**
   * Id 0 stands for no colour and no pen; every draw method tests .id != 0 before filling or
   * outlining.
   */
  private static final ColorId ID_COLOR_NONE = new ColorId((short)0);
  private static final PenId ID_PEN_NONE = new PenId((short)0);

  private static final BasicStroke PLAIN_STROKE = new BasicStroke(1);

  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GlintGraphics2D.class);
} //GlintGraphics2D
