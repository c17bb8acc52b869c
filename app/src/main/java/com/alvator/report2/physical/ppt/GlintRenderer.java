/*
 * Places a Glint element on a slide as a raster image. When the element reports a positive image
 * resolution, the image produced at that resolution is added at the element's box, shifted by the
 * renderer's current page offsets. With zero or negative resolution nothing is added.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.physical.ImageUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class GlintRenderer 
{
	//------------------------------------------------------------------------
	public GlintRenderer(PPTRenderer renderer, Slide slide, Glint glint) throws IOException
	{
		m_Renderer = renderer;
		m_Slide = slide;
		m_Glint = glint;

		int resolution = m_Glint.getImageResolution();
		if (resolution > 0)
		{
			BufferedImage image = ImageUtil.getImage(m_Glint, resolution);
			int dx = m_Renderer.getXOffset();
			int dy = m_Renderer.getYOffset();
			int x = m_Glint.getLeft();
			int y = m_Glint.getTop();
			int w = m_Glint.getWidth();
			int h = m_Glint.getHeight();
			// The width and height stay in layout units; only the position is shifted by the
			// offsets.
			Rectangle bounds = new Rectangle(x + dx, y + dy, w, h);
			
			m_Slide.addImage(bounds, image);
		}
	}

	//------------------------------------------------------------------------
	private final PPTRenderer m_Renderer;
	private final Slide m_Slide;
	private final Glint m_Glint;
}
