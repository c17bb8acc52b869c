/*
 * Batik image transcoder that renders into an ARGB BufferedImage and keeps the result in memory
 * instead of writing it to the output.
 */
package com.alvator.svg;

import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class BufferedImageTranscoder extends ImageTranscoder
{

   private BufferedImage imagePointer;

   @Override
   public BufferedImage createImage(int width, int height)
   {
      return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
   }

   @Override
   public void writeImage(BufferedImage img, TranscoderOutput output) throws TranscoderException
   {
       // The output target is ignored; getImage returns null until a transcode has finished.
       this.imagePointer = img;
   }

   public BufferedImage getImage()
   {
       return imagePointer;
   }
}
