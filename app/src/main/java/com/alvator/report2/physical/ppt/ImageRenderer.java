/*
 * Adds a report image to a slide, resolving it first and then sizing it by the element's size
 * mode. Loading tries an image already held by the element, then the render context's cache keyed
 * by picture path, then the path itself, and caches what it loads. Output divides layout units by
 * 20 to get pixels, sizes the frame for Clip, Stretch or Zoom, and embeds each cached picture
 * once, reusing the stored location afterwards.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.opc.ppt.Slide;
import com.alvator.report2.html.ImageUtil;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.util.ImageLoader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class ImageRenderer 
{
	//------------------------------------------------------------------------
	public ImageRenderer(PPTRenderer renderer, Slide slide, Image image) throws IOException
	{
		m_Renderer = renderer;
		m_Slide = slide;
		m_Image = image;

		PPTRenderContext.ImageInfo info = load();
		if (info != null)
		{
			output(info);
		}
	}
	
	//------------------------------------------------------------------------
	private PPTRenderContext.ImageInfo load()
	{
		java.awt.Image img = m_Image.getImage();
		if (img != null)
		{
			BufferedImage bimg = (BufferedImage) img;
			return new PPTRenderContext.ImageInfo(null, null, bimg);
		}

		PPTRenderContext renderContext = m_Renderer.getRenderContext();
		PPTRenderContext.ImageInfo info = renderContext.getImageInfo(m_Image.getPicture());
		if (info != null)
		{
			return info;
		}

		img = ImageLoader.loadFromPath(m_Image.getPicture());
		if (img == null)
		{
			m_Log.warn("Actual image may not be available, check url of the image: " + m_Image.getPicture());
			return null;
		}
		
		BufferedImage bimg = null;

		// Other image kinds are copied into an ARGB buffer so clipping and embedding always get a
		// BufferedImage.
		if (!(img instanceof BufferedImage))
		{
    		bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    		Graphics g = bimg.getGraphics();
    		g.drawImage(img, 0, 0, null);
    		g.dispose();
		}
		else
		{
			bimg = (BufferedImage) img;
		}
		
		info = new PPTRenderContext.ImageInfo(m_Image.getPicture(), null, bimg);
		// Caching here lets later elements with the same picture path skip loading.
		renderContext.setImageInfo(info);
		return info;
	}
	
	//------------------------------------------------------------------------
	public void output(PPTRenderContext.ImageInfo info) throws IOException
	{
		int x2 = m_Renderer.getXOffset();
		int y2 = m_Renderer.getYOffset();
		
		int x = m_Image.getLeft();
		int y = m_Image.getTop();
		int w = m_Image.getWidth();
		int h = m_Image.getHeight();
		
		int alignment = Alignment.getAlignmentId(m_Image.getHorizontalAlign(), m_Image.getVerticalAlign());

		BufferedImage bimg = info.image;
		
		boolean saveImage = true;
		Rectangle bounds = null;
		// Any size mode other than Clip, Stretch or Zoom leaves bounds null, so nothing is added.
		if ("Clip".equals(m_Image.getSizeMode()))
		{
			BufferedImage clipped = ImageUtil.clip(bimg, new Dimension(w / 20, h / 20), alignment);
			// A different object means the picture was cut to the box, so it no longer matches the
			// cached picture and must not share its stored location.
			if (clipped != bimg)
			{
				bimg = clipped;
				saveImage = false;
			}
			
			Dimension imageSize = new Dimension(bimg.getWidth(), bimg.getHeight());
			Dimension boundsSize = new Dimension(w / 20, h / 20);
			Point paintLoc = Alignment.getTopLeft(imageSize, boundsSize, alignment);

			bounds = new Rectangle(x2 + x + paintLoc.x * 20, y2 + y + paintLoc.y * 20, imageSize.width * 20, imageSize.height * 20);
		}
		else if ("Stretch".equals(m_Image.getSizeMode()))
		{
			Dimension imageSize = new Dimension(bimg.getWidth(), bimg.getHeight());
			Dimension boundsSize = new Dimension(w / 20, h / 20);
			Point paintLoc = Alignment.getTopLeft(imageSize, boundsSize, alignment);

			// The offset comes from the natural pixel size, while the frame takes the full box, so
			// the picture is stretched to fill it.
			bounds = new Rectangle(x2 + x + paintLoc.x * 20, y2 + y + paintLoc.y * 20, w, h);
		}
		else if ("Zoom".equals(m_Image.getSizeMode()))
		{
			// Zoom keeps the aspect ratio by using the smaller factor. A 4000 by 2000 box is 200
			// by 100 pixels, and a 400 by 100 image gives factors 0.5 and 1.0. The image is
			// therefore drawn 200 by 50, and the alignment places it within the box.
			double xf = ((double) w / 20) / bimg.getWidth();
			double yf = ((double) h / 20) / bimg.getHeight();
			double frac = Math.min(xf, yf);
			Dimension imageSize = new Dimension((int)(bimg.getWidth() * frac), (int)(bimg.getHeight() * frac));
			Dimension boundsSize = new Dimension(w / 20, h / 20);
			Point paintLoc = Alignment.getTopLeft(imageSize, boundsSize, alignment);

			bounds = new Rectangle(x2 + x + paintLoc.x * 20, y2 + y + paintLoc.y * 20, imageSize.width * 20, imageSize.height * 20);
		}
		
		if (bounds != null)
		{
			String location = null;
			// The first add of a shareable picture records the returned location in the cached
			// info. Later adds point at that location instead of embedding the pixels again.
			if (!saveImage || info.location == null)
			{
				location = m_Slide.addImage(bounds, bimg);
				if (saveImage)
				{
					info.location = location;
				}
			}
			else
			{
				m_Slide.addImage(bounds, info.location);
			}
		}
	}
	
	//------------------------------------------------------------------------
	private final PPTRenderer m_Renderer;
	private final Slide m_Slide;
	private final Image m_Image;
	
	// logger
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageRenderer.class);
}
