/*
 * Renders an SVG element by converting its document to an image at the element's size in points,
 * compositing that over a background, and drawing the result scaled into the element's box. render
 * stores the context, element and size in fields before calling refreshBufferImage and paint,
 * which read them, so both rely on render having run first.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.util.MetricConvertor;
import com.alvator.svg.SVGToImage;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public final class SVGRenderer extends BasicPhysicalRenderer {
	private GlintRenderContext m_Context;
	private SVG                m_Element;
	private int                m_Width;
	private int                m_Height;
	private BufferedImage      m_BufferedImage;
	/**
	 * Counter that gives each defined image a distinct key, SVG0, SVG1 and so on; it grows only
	 * when an image is actually drawn.
	 */
	private int                m_KeyId;

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SVGRenderer.class);

	@Override
	public void render(PhysicalRenderContext context, LogicalElement element) {

		SVG svg = (SVG)element;

		m_Context = (GlintRenderContext) context;

		m_Element = svg;

		m_Width = MetricConvertor.twipToPoint(svg.getWidth());
		m_Height = MetricConvertor.twipToPoint(svg.getHeight());

		// The buffer is rebuilt before painting; when conversion fails the buffer is cleared and
		// nothing is painted for this element.
		refreshBufferImage(svg);

		paint(m_Context.getGlint(), svg);
	}

	public void paint(IGlint glint, SVG svg) {

		// A null buffer, left by a failed conversion, skips drawing.
		if (m_BufferedImage != null) {

			IGlint.ImageId imageId = glint.defineImage(
					Image.getInstance(m_BufferedImage, "SVG" + m_KeyId));
			m_KeyId++;

			glint.drawScaledImage(imageId, svg.getLeft(), svg.getTop(),
					svg.getWidth(), svg.getHeight());
		}
	}

	public void refreshBufferImage(SVG svg) {
		try {

			m_BufferedImage = SVGToImage.convert(svg.getDocument(),
					new Dimension(m_Width, m_Height));

			// A fresh image of the same type is filled with the background, and the converted
			// image is drawn on top of it.
			BufferedImage result = new BufferedImage(
					m_Width, m_Height, m_BufferedImage.getType());

			Graphics g = result.getGraphics();

			// Fully transparent white is the default; only the Normal background style uses the
			// element's own color.
			Color background = new Color(255, 255, 255, 0);

			if ("Normal".equals(m_Element.getBackgroundStyle())) {
				background = StandardColor.lookup(m_Element.getBackgroundColor());
			}

			g.setColor(background);
			g.fillRect(0, 0, m_Width, m_Height);
			g.drawImage(m_BufferedImage, 0, 0, null);
			g.dispose();

			m_BufferedImage.flush();

			m_BufferedImage = result;
		} catch (Exception e) {
			m_Log.error("Exception: " + e);
			// A null buffer makes paint skip this element.
			m_BufferedImage = null;
		}
	}
}
