/*
 * Draws an image element through the glint, taking the image from a per-context cache entry keyed
 * by picture name, from a load by that name through URLLoader, or from the element's in-memory
 * image encoded as PNG. Loaded images are cached together with their glint id, so later elements
 * naming the same picture reuse both; in-memory images are not cached. The image is then clipped,
 * stretched or zoomed into the element box according to the size mode. When no image could be
 * obtained, an outlined box crossed by both diagonals is drawn instead.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.glint.Color;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.raw.constants.Alignment;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageRenderer extends BasicPhysicalRenderer {
    public void render(PhysicalRenderContext physicalContext,
                       LogicalElement elem) {
        Image imageElem = (Image) elem;
        GlintRenderContext context = (GlintRenderContext) physicalContext;
        IGlint glint = context.getGlint();

        int left = imageElem.getLeft();
        int top = imageElem.getTop();
        int width = imageElem.getWidth();
        int height = imageElem.getHeight();

        String imageName = imageElem.getPicture();
        com.alvator.glint.Image gimage = null;
        IGlint.ImageId imageId = null;

        CacheItem cacheItem = (CacheItem) context.getCache(imageName);

        if (cacheItem != null) {
            imageId = cacheItem.imageId;
            gimage = cacheItem.image;

            // A cache entry without an id gets one defined on first use, and the id is written
            // back into the entry.
            if (imageId == null) {
                imageId = glint.defineImage(gimage);
                cacheItem.imageId = imageId;
            }
        } else if (imageElem.getImage() == null) {

            try {
                // A load failure is only logged; gimage stays null and the placeholder is drawn
                // below.
                gimage = com.alvator.glint.Image.getInstance(URLLoader.load(imageName), imageName);

                imageId = glint.defineImage(gimage);
                cacheItem = new CacheItem(imageId, gimage);
                context.setCache(imageName, cacheItem);
            } catch (IOException e) {
                m_Log.error("Can't load " + imageName + ": " + e);
            }

        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The element's image is cast to RenderedImage and written as PNG bytes, so it
                // goes through the same Image.getInstance path as loaded files.
                ImageIO.write((RenderedImage) imageElem.getImage(), "PNG", baos);
                gimage = com.alvator.glint.Image.getInstance(baos.toByteArray(), imageName);
                imageId = glint.defineImage(gimage);
            } catch (Exception e) {
                m_Log.error("Can't generate image: " + e);
            }
        }

        if (gimage != null) {
            int alignment = Alignment.getAlignmentId(imageElem
                    .getHorizontalAlign(), imageElem.getVerticalAlign());
            String sizeMode = imageElem.getSizeMode();

            int imageWidth = gimage.getWidth();
            int imageHeight = gimage.getHeight();

            // Pixel sizes are multiplied by 20 so they can be compared with the element's left,
            // top, width and height.
            Dimension imageDimension = new Dimension(imageWidth * 20, imageHeight * 20);
            Rectangle boxRectangle = new Rectangle(left, top, width, height);

            // A size mode other than Clip, Stretch or Zoom draws nothing.
            if (sizeMode.equals("Clip")) {
                Rectangle offsetBounds = new Rectangle(0, 0, imageWidth * 20,
                        imageHeight * 20);

                Rectangle boundsRect = new Rectangle(left, top, width, height);

                // After this call boundsRect gives the destination position, and offsetBounds,
                // divided by 20 back into pixels, gives the source area of the image.
                Alignment.clipImageRect(offsetBounds, boundsRect, alignment);

                glint.drawSubImage(imageId, boundsRect.x, boundsRect.y, offsetBounds.x / 20,
                        offsetBounds.y / 20, offsetBounds.width / 20, offsetBounds.height / 20);
            } else if (sizeMode.equals("Stretch")) {
                glint.drawScaledImage(imageId, left, top, width, height);
            } else if (sizeMode.equals("Zoom")) {
                double widthRatio = (double) width / (double) imageDimension.width;
                double heightRatio = (double) height / (double) imageDimension.height;

                // Zoom keeps the aspect ratio by scaling with the smaller ratio. A 100 by 50 pixel
                // image becomes 2000 by 1000 here; in a 1000 by 1000 box the ratios are 0.5 and
                // 1.0, so the width ratio applies and the image becomes 1000 by 500.
                if (widthRatio >= heightRatio) {
                    imageDimension.width = (int) (heightRatio * imageDimension.width);
                    imageDimension.height = height;
                } else {
                    imageDimension.width = width;
                    imageDimension.height = (int) (widthRatio * imageDimension.height);
                }

                Rectangle offsetBounds = Alignment.positionRect(boxRectangle, imageDimension, alignment);

                // The whole source image, in pixels, is scaled into the aligned rectangle.
                glint.drawScaledSubImage(imageId, offsetBounds.x, offsetBounds.y, offsetBounds.width, offsetBounds.height,
                        0, 0, imageWidth, imageHeight);
            }
        } else {
            IGlint.ColorId black = new IGlint.ColorId((short) 0);
            IGlint.PenId penId = glint.definePen(Pen.newInstance(Color.BLACK, 1));

            m_Log.warn("Can't locate image: " + imageName);
            glint.drawRect(penId, black, left, top, width, height);
            glint.drawLine(penId, left, top, left + width - 1, top + height - 1);
            glint.drawLine(penId, left + width - 1, top, left, top + height - 1);
        }
    }

    protected ElxLoggerJ getLog() {
        return m_Log;
    }

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageRenderer.class);

    /**
     * Cache value pairing a decoded image with its glint id; render defines the id if an entry
     * arrives without one.
     */
    public static class CacheItem {
        public CacheItem(IGlint.ImageId imageId, com.alvator.glint.Image image) {
            this.imageId = imageId;
            this.image = image;
        }

        public IGlint.ImageId imageId;
        public com.alvator.glint.Image image;
    }
}
