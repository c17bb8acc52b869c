/*
 * Draws one logical rectangle on a slide, then hands each of its child elements back to the owning
 * PPTRenderer. The constructor does all the work. canRenderNativeRect chooses between a native
 * slide rectangle (renderNative) and a scaled-down bitmap (renderImage). Both paths shift the
 * rectangle's left and top by the renderer's current x and y offsets. Children are passed to the
 * renderer only after the rectangle's own shape or image has been added.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.arch.StringUtil;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GRectangle;
import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class RectRenderer {

  //--------------------------------------------------------------------------

  public RectRenderer(
    PPTRenderer pRenderer, Slide pSlide, Rectangle pRectangle)
    throws IOException {
    // The fields must be set before either render path runs, because renderNative, renderImage and
    // hasAllBorders read them rather than the parameters.
    m_Renderer  = pRenderer;
    m_Slide     = pSlide;
    m_Rectangle = pRectangle;

    if (canRenderNativeRect(pRectangle)) {
      renderNative();
    } else {
      renderImage();
    }

    // Children are still rendered when renderImage returns early for a zero or negative size.
    for (LogicalElement logicalElement : pRectangle.getLogicalElementList()) {
      m_Renderer.renderElement(logicalElement);
    }
  }

  /**
   * The checks run in order. Any rounded corner forces the image path, even with no border. A
   * missing border colour or a zero width then allows the native path before the side and style
   * checks run. Example: radius 0, a colour set, width 10, all four sides and style ID 4 gives
   * false.
   */
  private boolean canRenderNativeRect(Rectangle pRectangle) {
    if (pRectangle.getBorderRadius() > 0) {
      return false;
    }

    if (StringUtil.isEmpty(pRectangle.getBorderColor())) {
      return true;
    }

    if (pRectangle.getBorderWidth() == 0) {
      return true;
    }

    // Partial borders, such as top and bottom only, go to the image path, which passes per-side
    // flags to GRectangle.
    if (!hasAllBorders()) {
      return false;
    }

    // border styles that cannot be drawn as a native shape outline
    switch (BorderStyle.get(pRectangle.getBorderStyle()).ID) {
      case 4  : return false;
      case 5  : return false;
      case 6  : return false;
      case 7  : return false;
      case 8  : return false;
      case 11 : return false;
    }

    return true;
  }

  /**
   * Borders up to 20 units become one slide rectangle that carries both fill and outline. Wider
   * borders are split into a fill-only rectangle and a separate, inset outline rectangle.
   */
  private void renderNative() throws IOException {
    int borderWidth   = m_Rectangle.getBorderWidth();
    int xOffset       = m_Renderer.getXOffset();
    int yOffset       = m_Renderer.getYOffset();
    int left          = m_Rectangle.getLeft();
    int top           = m_Rectangle.getTop();
    int width         = m_Rectangle.getWidth();
    int height        = m_Rectangle.getHeight();

    if (borderWidth <= 20) {
      java.awt.Rectangle bounds = new java.awt.Rectangle(
        xOffset + left, yOffset + top, width, height);

      String backgroundColorKey = m_Rectangle.getBackgroundColor();
      Color backgroundColor = null;
      if (StringUtil.notEmpty(backgroundColorKey)) {
        backgroundColor = StandardColor.lookup(backgroundColorKey);
      }

      BorderStyle border = BorderStyle.get(m_Rectangle.getBorderStyle());
      Color borderColor = StandardColor.lookup(
        m_Rectangle.getBorderColor(), (Color) null);

      m_Slide.addRectangle(
        bounds, backgroundColor, border.ID, borderColor, borderWidth);
    } else {
      // thick border: fill first, then draw the border inset by half its width
      java.awt.Rectangle bounds = new java.awt.Rectangle(
        xOffset + left, yOffset + top, width, height);

      String backgroundColorKey = m_Rectangle.getBackgroundColor();
      Color backgroundColor = null;
      if (StringUtil.notEmpty(backgroundColorKey)) {
        backgroundColor = StandardColor.lookup(backgroundColorKey);
      }

      m_Slide.addRectangle(bounds, backgroundColor, 0, null, 0);

      // Example: a border of 30 on a 200 by 100 rectangle at 0,0 gives outline bounds
      // 15,15,170,70. An odd width such as 31 moves the origin by 15 but shrinks the size by 31.
      bounds.x      += borderWidth / 2;
      bounds.y      += borderWidth / 2;
      bounds.width  -= borderWidth;
      bounds.height -= borderWidth;

      BorderStyle border = BorderStyle.get(m_Rectangle.getBorderStyle());
      Color borderColor = StandardColor.lookup(
        m_Rectangle.getBorderColor(), (Color) null);

      m_Slide.addRectangle(bounds, null, border.ID, borderColor, borderWidth);
    }
  }

  /**
   * Builds the shape with GRectangle at the origin at full logical size. It paints it into a
   * bitmap one twentieth of that size and places the bitmap at the full logical bounds.
   */
  private void renderImage() throws IOException {
    int xOffset = m_Renderer.getXOffset();
    int yOffset = m_Renderer.getYOffset();
    int left    = m_Rectangle.getLeft();
    int top     = m_Rectangle.getTop();
    int width   = m_Rectangle.getWidth();
    int height  = m_Rectangle.getHeight();

    // For a zero or negative width or height, nothing is added to the slide.
    if (width <= 0 || height <= 0) {
      return;
    }

    GRectangle gRectangle = new GRectangle(new java.awt.Rectangle(0, 0, width, height));
    gRectangle.setPadding(
      m_Rectangle.getPaddingLeft(), m_Rectangle.getPaddingTop(),
      m_Rectangle.getPaddingRight(), m_Rectangle.getPaddingBottom());
    gRectangle.setCurvedClip(m_Rectangle.isCurvedClip());
    gRectangle.setPaddedClip(m_Rectangle.isPaddedClip());
    String backgroundColorKey = m_Rectangle.getBackgroundColor();
    // Only a null key is skipped here, while the native path also skips an empty key.
    if (backgroundColorKey != null) {
      gRectangle.setBackground(StandardColor.lookup(backgroundColorKey));
    }

    BorderStyle borderStyle = BorderStyle.get(m_Rectangle.getBorderStyle());
    int radius      = m_Rectangle.getBorderRadius();
    int borderWidth = m_Rectangle.getBorderWidth();
    int border      = 0; // side flags: left 1, top 2, right 4, bottom 8
    // With style NONE no border is set at all, whatever the side flags and width are. Example:
    // left and bottom only gives 1 | 8 = 9.
    if (borderStyle != BorderStyle.NONE) {
      if (m_Rectangle.isBorderLeft()  ) {
        border |= 1;
      }

      if (m_Rectangle.isBorderTop()   ) {
        border |= 2;
      }
      if (m_Rectangle.isBorderRight() ) {
        border |= 4;
      }
      if (m_Rectangle.isBorderBottom()) {
        border |= 8;
      }

      gRectangle.setBorder(
        borderStyle, borderWidth,
        StandardColor.lookup(m_Rectangle.getBorderColor()), border);
    }

    if (radius > 0) {
      gRectangle.setBorderRadius(radius, radius);
    }

    // For example 2000 by 1000 gives a 100 by 50 image. A size under 20 is kept at 1, since
    // BufferedImage does not accept 0.
    int imageWidth  = Math.max(1, width  / 20);
    int imageHeight = Math.max(1, height / 20);
    BufferedImage bufferedImage = new BufferedImage(
      imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = bufferedImage.createGraphics();

    // When there is nothing to draw, the image stays fully transparent, because TYPE_INT_ARGB
    // pixels start at zero. It is still added to the slide.
    if (gRectangle.willDraw()) {
      g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // Scaling by 0.05 maps the full-size drawing onto the one-twentieth image, so GRectangle
      // keeps working in logical units.
      g2.scale(0.05, 0.05);
      gRectangle.draw(g2);
      g2.scale(20, 20);
    }

    g2.dispose();

    java.awt.Rectangle bounds = new java.awt.Rectangle(xOffset + left, yOffset + top, width, height);

    m_Slide.addImage(bounds, bufferedImage);
  }

  //--------------------------------------------------------------------------

  private boolean hasAllBorders() {
    return
      (m_Rectangle.isBorderLeft() && m_Rectangle.isBorderTop())
      && (m_Rectangle.isBorderRight() && m_Rectangle.isBorderBottom());
  }

  //--------------------------------------------------------------------------

  private final PPTRenderer m_Renderer;
  /**
   * m_Renderer supplies offsets and child rendering, m_Slide receives every shape and image, and
   * m_Rectangle is the source of all geometry and styling.
   */
  private final Slide       m_Slide;
  private final Rectangle   m_Rectangle;

  //--------------------------------------------------------------------------
}
