/*
 * Rasterises logical report elements, namely bordered rectangles, bitmap images, glint content and
 * SVG, into BufferedImages at a given resolution in dots per inch. Element sizes are in twips, so
 * each method computes pixel sizes as twips × resolution / 1440, and twip drawing is scaled by
 * 1/20 and then by resolution/72. The image and SVG methods reuse the rectangle renderers to paint
 * the background and border first, then draw their content on top. clip and getTopLeft are
 * standalone helpers for placing an image inside a container. Render failures in the glint and SVG
 * paths are logged and yield null.
 */
package com.alvator.report2.physical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.glint.GlintInput;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GRectangle;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.RTF;
import com.alvator.svg.SVGToImage;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageUtil {

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageUtil.class);
	
	/**
	 * Pairs a rendered image with the GRectangle that drew it, so callers can read its child
	 * rectangle, the area inside the borders.
	 */
	public static class ImageHolder {
		public BufferedImage im;		
		public GRectangle grc;
		
		public ImageHolder(BufferedImage img, GRectangle r) {
			this.im = img;
			this.grc = r;
		}
	}
	
	/**
	 * Clip image to dimension
	 */
	public static BufferedImage clip(BufferedImage image, Dimension d, String clippedAlignment) {
		BufferedImage img = null;
		int imgW = image.getWidth();
		int imgH = image.getHeight();
		// If the image already fits on both axes, the same instance is returned uncropped.
		if ((imgW <= d.width) && (imgH <= d.height)) {
			return image;
		}
		
		int x = 0;
		int y = 0;
		
		// The alignment string picks the crop origin; for example, a 300x200 image cropped to
		// 100x100 with "Center" starts at (100, 50). Any other value, including null, keeps the
		// top-left corner.
		if ("Top Right".equals(clippedAlignment)) {
			x = Math.max(0, imgW - d.width);
		} else if ("Bottom Left".equals(clippedAlignment)) {
			y = Math.max(0, imgH - d.height);
		} else if ("Bottom Right".equals(clippedAlignment)) {
			x = Math.max(0, imgW - d.width);
			y = Math.max(0, imgH - d.height);
		} else if ("Center".equals(clippedAlignment)) {
			x = Math.max(0, imgW - d.width) / 2;
			y = Math.max(0, imgH - d.height) / 2;
		}
		
		// An axis that already fits keeps its full extent; getSubimage shares pixel data with the
		// source image.
		int w = Math.min(imgW, d.width);
		int h = Math.min(imgH, d.height);
		img = image.getSubimage(x, y, w, h);
		return img;
	}
	
	/**
	 * Returns the top left of the specified sized image within the
	 * specified sized container according to the alignment flags
	 */
	public static java.awt.Point getTopLeft(Dimension img, Dimension container, int alignment) {
		int x = 0;
		int y = 0;
		
		// 0x2 horizontal center, 0x4 right, 0x10 vertical middle, 0x20 bottom
		if ((alignment & 0x2) != 0) {
			// This goes negative when the image is wider than the container, so it overhangs
			// evenly; for example, 100 centred in 60 gives x = -20.
			x = (container.width - img.width) / 2;
		} else if ((alignment & 0x4) != 0) {
			x = container.width - img.width;
		}
		// The vertical choice is made independently of the horizontal one, and the centre bit wins
		// over bottom when both are set.
		if ((alignment & 0x10) != 0) {
			y = (container.height - img.height) / 2;
		} else if ((alignment & 0x20) != 0) {
			y = container.height - img.height;
		}	
		
		return new Point(x, y);
	}	
	
	/**
	 * Render a rectangle with its background and borders to an image
	 */
	public static BufferedImage getImage(Rectangle rect, int resolution) {
		// Twips are converted to pixels with truncating integer division; for example, 2880 twips
		// at 96 dpi gives 192 pixels.
		int w = rect.getWidth() * resolution / 1440;
		int h = rect.getHeight() * resolution / 1440;

		BufferedImage true_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gC = (Graphics2D) true_image.getGraphics();
		
		// The shape keeps its full twip size; the two scales below map it onto the pixel image.
		GRectangle grc = new GRectangle(new java.awt.Rectangle(0, 0, rect.getWidth(), rect.getHeight()));

		// The background falls back to null here, whereas getImage2 falls back to white.
		Color background = StandardColor.lookup(rect.getBackgroundColor(), (Color) null);
		grc.setBackground(background);
		// border flags: 1 left, 2 top, 4 right, 8 bottom
		int border2 = 0;
		if (rect.isBorderLeft()) border2 = border2 | 1;
		if (rect.isBorderTop()) border2 = border2 | 2;
		if (rect.isBorderRight()) border2 = border2 | 4;
		if (rect.isBorderBottom()) border2 = border2 | 8;
		
		BorderStyle borderSty = BorderStyle.get(rect.getBorderStyle());
		Color borderColor = StandardColor.lookup(rect.getBorderColor(), (Color) null);
		grc.setBorder(borderSty, rect.getBorderWidth(), borderColor, border2);
		// Together the two scales give resolution/1440, matching the pixel size chosen for the
		// image above.
		gC.scale(1d / 20d, 1d / 20d);
		gC.scale(resolution / 72d, resolution / 72d);
		grc.draw(gC);

		gC.dispose();

		return true_image;
	}
	
	/**
	 * Render a rectangle to an image, keeping the rectangle used for drawing
	 */
	public static ImageHolder getImage2(Rectangle rect, int resolution) {
		
		int w = rect.getWidth() * resolution / 1440;
		int h = rect.getHeight() * resolution / 1440;

		BufferedImage true_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gC = (Graphics2D) true_image.getGraphics();
		
		GRectangle grc = new GRectangle(new java.awt.Rectangle(0, 0, rect.getWidth(), rect.getHeight()));

		// This is the only rendering difference from getImage(Rectangle, int): an unresolved
		// background becomes white.
		Color background = StandardColor.lookup(rect.getBackgroundColor(), Color.white);
		grc.setBackground(background);
		// border flags: 1 left, 2 top, 4 right, 8 bottom
		int border2 = 0;
		if (rect.isBorderLeft()) border2 = border2 | 1;
		if (rect.isBorderTop()) border2 = border2 | 2;
		if (rect.isBorderRight()) border2 = border2 | 4;
		if (rect.isBorderBottom()) border2 = border2 | 8;
		
		BorderStyle borderSty = BorderStyle.get(rect.getBorderStyle());
		Color borderColor = StandardColor.lookup(rect.getBorderColor(), (Color) null);
		grc.setBorder(borderSty, rect.getBorderWidth(), borderColor, border2);
		gC.scale(1d / 20d, 1d / 20d);
		gC.scale(resolution / 72d, resolution / 72d);
		grc.draw(gC);

		gC.dispose();

		// The returned GRectangle lets getImage(Rectangle, Image, int) find the inner area to draw
		// into.
		return new ImageHolder(true_image, grc);
	}


	/**
	 * Get an image, optionally inside a rectangle
	 */
	public static BufferedImage getImage(Rectangle rect, Image img, int resolution) {
		BufferedImage true_image;
		int x = 0;
		int y = 0;
		int w, h;
		
		// With a rectangle, the picture is drawn over the rendered background and border, starting
		// at the child rectangle's origin. Without one, a transparent canvas sized from the image
		// element's twips is used.
		if (rect != null) {
			ImageHolder ih = getImage2(rect, resolution);
			true_image = ih.im;
			java.awt.Rectangle r = ih.grc.getChildRect();
			w = ih.im.getWidth();
			h = ih.im.getHeight();			
			// The child rectangle is in twips; it is converted to pixels at the given resolution.
			x = r.x * resolution / 1440;
			y = r.y * resolution / 1440;

		} else {
			w = img.getWidth() * resolution / 1440;
			h = img.getHeight() * resolution / 1440;

			true_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);		
		}
		 
		Graphics2D gC = true_image.createGraphics();

		String sizeMode = img.getSizeMode();

		java.awt.Image image = img.getImage();
		if (image != null) {

			// A size mode that matches none of the three strings, including null, is logged and
			// leaves only the background.
			if ("Stretch".equals(sizeMode)) {
				// Stretch fills the target area and ignores the aspect ratio.
				gC.drawImage(image, x, y, w, h, null);
			} else if ("Zoom".equals(sizeMode)) {

				Dimension dIm = new Dimension(image.getWidth(null), image.getHeight(null));
				Dimension dAsp = new Dimension(dIm.width, dIm.height);

				// The smaller ratio decides the fitted size; for example, a 200x100 source in a
				// 100x100 area gives scaleW 0.5 and scaleH 1, so the fitted size is 100x50.
				double scaleW = (double) w / dAsp.width;
				double scaleH = (double) h / dAsp.height;
				if (scaleW >= scaleH) {
					dAsp.width = (int) (scaleH * dAsp.width);
					dAsp.height = h;
				} else {
					dAsp.width = w;
					dAsp.height = (int) (scaleW * dAsp.height);
				}
				java.awt.Rectangle rMach = new java.awt.Rectangle(0, 0, dIm.width, dIm.height);
				java.awt.Rectangle rActual = new java.awt.Rectangle(x, y, w, h);

				// The fitted size is positioned in the target area by alignment, and the whole
				// source is drawn scaled into that spot.
				java.awt.Rectangle rArea = Alignment.positionRect(rActual, dAsp, Alignment.getAlignmentId(img.getHorizontalAlign(), img.getVerticalAlign()));
				gC.drawImage(image, rArea.x, rArea.y, rArea.x + rArea.width, rArea.y + rArea.height, rMach.x, rMach.y, rMach.x + rMach.width, rMach.y + rMach.height, null);

			} else if ("Clip".equals(sizeMode)) {


				//clip image
				java.awt.Rectangle rIm = new java.awt.Rectangle(0, 0, image.getWidth(null), image.getHeight(null));

				//scale image rect
				rIm.width = rIm.width * resolution / 72;
				// Each source pixel is treated as one point; for example, at 144 dpi a 100x50
				// pixel image becomes 200x100 here.
				rIm.height = rIm.height * resolution / 72;

				// clipImageRect receives both rectangles and the alignment; afterwards rIm's size
				// becomes the destination size and its origin, scaled back, becomes the source
				// offset.
				java.awt.Rectangle rArea = new java.awt.Rectangle(x, y, w, h);
				Alignment.clipImageRect(rIm, rArea, Alignment.getAlignmentId(img.getHorizontalAlign(), img.getVerticalAlign()));
				// scale the source rect back to image pixels
				rArea.width = rIm.width;
				rArea.height = rIm.height;
				rIm.x = rIm.x * 72 / resolution;
				rIm.y = rIm.y * 72 / resolution;
				rIm.width = rIm.width * 72 / resolution;
				rIm.height = rIm.height * 72 / resolution;
				gC.drawImage(image, rArea.x, rArea.y, rArea.x + rArea.width, rArea.y + rArea.height, rIm.x, rIm.y, rIm.x + rIm.width, rIm.y + rIm.height, null);

			} else {
				m_Log.error("Unknown size mode: " + sizeMode);
			}


		}


		gC.dispose();
		return true_image;
	}

	/**
	 * Get a glint image
	 */
	public static BufferedImage getImage(Glint glint, int resolution) {
		
		// Like the other renderers, this sizes the canvas from the element's twip dimensions.
		int w = glint.getWidth() * resolution / 1440;
		int h = glint.getHeight() * resolution / 1440;

		BufferedImage true_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gC = true_image.createGraphics();

		// A background is filled only for RTF raw content with a non-empty colour, and it is
		// filled before scaling, so it is in pixel coordinates.
		if (glint.getRaw() instanceof RTF) {
			RTF rtf = (RTF) glint.getRaw();
			// fill background colour
			String backgroundColor = rtf.getBackgroundColor();
			if (StringUtil.notEmpty(backgroundColor)) {
				gC.setColor(StandardColor.lookup(backgroundColor));
				gC.fillRect(0, 0, w, h);
			}
		}

		// From here on, glint drawing is expressed in points.
		gC.scale(resolution / 72d, resolution / 72d);
		
		GlintGraphics2D glintGC = new GlintGraphics2D(gC);
		
		// Any Throwable while reading or drawing aborts the render, and the method returns null
		// instead of the partial image.
		try {
			InputStream inGlint = new ByteArrayInputStream(glint.getByteArray().getBytes());
			GlintInput.read(inGlint, true, glintGC);
		} catch(Throwable t) {
			m_Log.error("Glint Render error: " + t);
			return null;
		}		
		
		gC.dispose();		
		return true_image;
	}

	/**
	 * Get a svg image
	 */
	public static BufferedImage getImage(Rectangle rect, SVG svg, int resolution) {
		int w = svg.getWidth() * resolution / 1440;
		int h = svg.getHeight() * resolution / 1440;
		
		try {
			// The SVG is rendered directly at the pixel size derived from its own twip dimensions.
			BufferedImage true_image = SVGToImage.convert(svg.getDocument(), new Dimension(w, h));
			// Without a rectangle, the bare SVG image is the result.
			if (rect == null) {
				return true_image;
			}
			// The rectangle's background and border are painted first, and the SVG is placed
			// inside the border; for example, a 20-twip border at 144 dpi puts it at (2, 2).
			BufferedImage real_image = getImage(rect, resolution);
			int border = rect.getBorderWidth() * resolution / 1440;
			Graphics2D gC = real_image.createGraphics();
			gC.drawImage(true_image, border, border, null);
			gC.dispose();
			return real_image;
		} catch(Throwable t) {
			m_Log.error("Image Render error: " + t);
			return null;
		}
	}

}
