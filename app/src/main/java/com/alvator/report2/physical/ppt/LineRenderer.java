/*
 * Draws a report line, with its colours, style and arrowheads, into a transparent image the size
 * of the line's box. The image is added to a slide at that box, shifted by the renderer's page
 * offsets.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GLine;
import com.alvator.graphics.GraphicsLineDrawable;
import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.Line;
import com.alvator.ui.StandardColor;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

//------------------------------------------------------------------------
public class LineRenderer 
{
	//------------------------------------------------------------------------
	public LineRenderer(PPTRenderer renderer, Slide slide, Line line) throws IOException
	{
		m_Renderer = renderer;
		m_Slide = slide;
		m_Line = line;

		int dx = m_Renderer.getXOffset();
		int dy = m_Renderer.getYOffset();
		
		int x = m_Line.getLeft();
		int y = m_Line.getTop();
		int w = m_Line.getWidth();
		int h = m_Line.getHeight();
		int mW = m_Line.getDivisor();

		// Endpoints are fractions of the box in units of the divisor. With a divisor of 100, an X1
		// of 25 and a width of 2000, x1 is x plus 500. Multiplying before dividing keeps integer
		// precision, and a zero divisor throws ArithmeticException.
		int x1 = x + (m_Line.getX1() * w) / mW; 
		int y1 = y + (m_Line.getY1() * h) / mW; 
		int x2 = x + (m_Line.getX2() * w) / mW;
		int y2 = y + (m_Line.getY2() * h) / mW;

		GLine gLine = new GLine();
		gLine.setLine(x1, y1, x2, y2);
		// Each colour name is looked up with black passed as the fallback.
		gLine.setLineColor(StandardColor.lookup(m_Line.getLineColor(), java.awt.Color.BLACK));
    	gLine.setLineWidth(m_Line.getLineWidth());
    	gLine.setLineStyle(BorderStyle.get(m_Line.getLineStyle()));
    	gLine.setArrowStyle1(m_Line.getArrowStyle1());
    	gLine.setArrowStyle2(m_Line.getArrowStyle2());
    	gLine.setArrowWidth1(m_Line.getArrowWidth1());
    	gLine.setArrowWidth2(m_Line.getArrowWidth2());
    	gLine.setArrowColor1(StandardColor.lookup(m_Line.getArrowColor1(), java.awt.Color.BLACK));
    	gLine.setArrowColor2(StandardColor.lookup(m_Line.getArrowColor2(), java.awt.Color.BLACK));
    	
		BufferedImage image = new BufferedImage(Math.max(1, w / 20), Math.max(1, h / 20), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		// As for grids, the 0.05 scale turns twentieths of a point into pixels and the translate
		// moves the box corner to the image origin. Anything drawn outside the box falls outside
		// the image and is cut off.
		g2d.scale(0.05, 0.05);
		g2d.translate(-x, -y);
		gLine.draw(new GraphicsLineDrawable(g2d));
		g2d.dispose();
		
		Rectangle bounds = new Rectangle(x + dx, y + dy, w, h);
		
		m_Slide.addImage(bounds, image);
	}

	//------------------------------------------------------------------------
	private final PPTRenderer m_Renderer;
	private final Slide m_Slide;
	private final Line m_Line;
}
