/*
 * Rasterises an SVG element into an image and draws it at the element's position on the page
 * Graphics. render converts the twip geometry to points, adds one point to each side, rebuilds the
 * image and then paints it; paint uses the size and image left by the last render, held in fields
 * shared by every call on this instance.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.util.MetricConvertor;
import com.alvator.svg.SVGToImage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public final class SVGRenderer extends BasicPhysicalRenderer
{
    public void render(PhysicalRenderContext context, LogicalElement element)
    {
        if (element == null)
            throw new IllegalArgumentException("SVG element is null");
        
        SVG svg = (SVG)element;
        m_Context = (GraphicalRenderContext)context;
        m_Element = svg;
        m_Width = MetricConvertor.twipToPoint(svg.getWidth()) + 1;
        m_Height = MetricConvertor.twipToPoint(svg.getHeight()) + 1;
        refreshBufferImage(svg);
        int x = MetricConvertor.twipToPoint(svg.getLeft());
        int y = MetricConvertor.twipToPoint(svg.getTop());
        paint(m_Context.getGraphics(), x, y);
    }
    
    public void paint(Graphics graphics, int x, int y)
    {
        if (m_BufferedImage != null)
            graphics.drawImage(m_BufferedImage, x, y, m_Width, m_Height, null);
    }
    
    public void refreshBufferImage(SVG svg)
    {
        try
        {
            // The image is built at the element's resolution and drawn at point size: a resolution
            // of 144 gives scale 2, so a 101-point width becomes 202 pixels.
            double scale = svg.getImageResolution() / 72.0;
        	int nw = (int)(m_Width * scale);
            int nh = (int)(m_Height * scale);
            m_BufferedImage = SVGToImage.convert(svg.getDocument(), new Dimension(nw, nh));
        }

        catch (Exception ex)
        {
            // On failure the buffer is cleared, so paint draws nothing for this SVG.
            m_BufferedImage = null;
            m_Log.error("Exception: " + ex, ex);
        }
    }

    private GraphicalRenderContext m_Context;
    private SVG m_Element;
    private int m_Width;
    private int m_Height;
    private BufferedImage m_BufferedImage;
    
    
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SVGRenderer.class);
}
