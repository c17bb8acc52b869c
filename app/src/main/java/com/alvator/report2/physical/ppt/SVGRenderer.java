/*
 * Places an SVG element on a slide as a bitmap, shifted by the renderer's current x and y offsets.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.physical.ImageUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class SVGRenderer {

  //--------------------------------------------------------------------------

  public SVGRenderer(
    PPTRenderer pRenderer, Slide pSlide, SVG pSVG)
  throws IOException {
    m_Renderer = pRenderer;
    m_Slide    = pSlide;
    m_SVG      = pSVG;

    int imageResolution = m_SVG.getImageResolution();

    // A resolution of zero or below adds nothing to the slide. Otherwise ImageUtil rasterizes the
    // SVG at that resolution, and the bitmap is placed at the SVG's full logical bounds whatever
    // its pixel size.
    if (imageResolution > 0) {
      BufferedImage bufferImage =
        ImageUtil.getImage(null, m_SVG, imageResolution);

      int xOffset = m_Renderer.getXOffset();
      int yOffset = m_Renderer.getYOffset();
      int left    = m_SVG  .getLeft();
      int top     = m_SVG  .getTop();
      int width   = m_SVG  .getWidth();
      int height  = m_SVG  .getHeight();

      Rectangle bounds = new Rectangle(
        xOffset + left, yOffset + top, width, height);

      m_Slide.addImage(bounds, bufferImage);
    }
  }

  //--------------------------------------------------------------------------

  private final PPTRenderer m_Renderer;
  private final Slide       m_Slide;
  private final SVG         m_SVG;

  //--------------------------------------------------------------------------
}
