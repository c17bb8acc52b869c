package com.alvator.report2.html;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintInput;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.SVG;
import com.alvator.svg.SVGToImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageUtil 
   {
   /**
    * Clips the bufferedImage specified to a clip 
    * size designated by clipSize. 
    * <p>
    * If the height and width of the specified bufferedImage
    * are not greater than those specified by clipSize,
    * no clipping will be done (no error is returned)
    * @param bufferedImage Image to clip
    * @param clipSize size to clip to
    * @param alignment which alignment of the image to use, as bit flags: 
    * <ul>
    * <li>0x02: horizontal center
    * <li>0x04: right
    * <li>0x10: vertical center
    * <li>0x20: bottom
    * </ul>
    * If no alignment is set, then the default 
    * is to use the top left corner of the original
    * image
    * @return The clipped buffered image, or a reference to 
    * the original image if no clipping is done
    */ 
   public static BufferedImage clip(final BufferedImage bufferedImage, final Dimension clipSize, int alignment)
      {
      // Both dimensions are compared against clipSize separately, so an image larger in only one
      // direction is still clipped, and only in that direction.
      final int imageWidth = bufferedImage.getWidth();
      final int imageHeight = bufferedImage.getHeight();
      
      /*
       * If the size of the original BufferedImage is less than or equal to the clip size, then do not perform
       * any clipping
       */
      if(imageWidth <= clipSize.width && imageHeight <= clipSize.height)
         return bufferedImage;
      
      int x = 0;
      int y = 0;
      
      /*
       * work out the x offset
       */
      if( (alignment & 0x02) != 0)
         x = Math.max(0, imageWidth - clipSize.width) / 2;
      else if( (alignment & 0x04) != 0)
         x = Math.max(0, imageWidth - clipSize.width);
         
      /*
       * work out the y offset
       */
      if( (alignment & 0x10) != 0)
         y = Math.max(0, imageHeight - clipSize.height) / 2;
      else if( (alignment & 0x20) != 0)
         y = Math.max(0, imageHeight - clipSize.height);
      
      // The width and height are capped at the image size so getSubimage never reads past the
      // image edge; the subimage shares pixel data with the original.
      return bufferedImage.getSubimage(x, y, Math.min(imageWidth, clipSize.width), Math.min(imageHeight, clipSize.height));
      }
   
   /**
    * Gets the image associated with the Glint
    * @param glint Glint to render
    * @return the rendered image, or null if the Glint could not be read
    */
   public static BufferedImage getImage(final Glint glint)
      {
      BufferedImage bufferedImage;
      Graphics2D graphics;
      GlintGraphics2D glintGraphics;
      
      // Glint sizes are divided by 20 to get pixels, so a 2000 x 1000 glint gives a 100 x 50
      // image; sizes under 20 are kept at 1, since BufferedImage rejects 0.
      bufferedImage = new BufferedImage(Math.max(1, glint.getWidth() / 20), Math.max(1, glint.getHeight() / 20), BufferedImage.TYPE_INT_ARGB);
      graphics = (Graphics2D)bufferedImage.getGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      glintGraphics = new GlintGraphics2D(graphics);
      
      try
         {
         // The glint bytes are replayed through the wrapper, so drawing lands on bufferedImage
         // through graphics.
         GlintInput.read(new ByteArrayInputStream(glint.getByteArray().getBytes()), true, glintGraphics);
         graphics.dispose();
         return bufferedImage;
         }
      catch(final IOException e)
         {
         // On a read failure the graphics context is not disposed and the partly drawn image is
         // dropped.
         m_Log.error("Glint Render error: " + e);
         return null;
         }
      }
   
   public static BufferedImage getImage(final SVG svg)
      {
      // The SVG size is scaled by the same divide by 20 as the glint.
      return SVGToImage.convert(svg.getDocument(), new Dimension(svg.getWidth() / 20, svg.getHeight() / 20));
      }
   
   private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageUtil.class);
   }
