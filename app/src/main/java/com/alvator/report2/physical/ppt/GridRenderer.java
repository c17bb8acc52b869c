/*
 * Rasterises a report grid into a transparent image and adds it to a slide, all within the
 * constructor. The grid is built by the PDF renderer's builder. It is then drawn into an image
 * sized from the grid's box and placed at that box, shifted by the renderer's page offsets.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.graphics.grid.GGrid;
import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.Grid;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

//------------------------------------------------------------------------
public class GridRenderer 
{
	//------------------------------------------------------------------------
	public GridRenderer(PPTRenderer renderer, Slide slide, Grid grid) throws IOException
	{
		m_Renderer = renderer;
		m_Slide = slide;
		m_Grid = grid;

		int dx = m_Renderer.getXOffset();
		int dy = m_Renderer.getYOffset();
		
		int x = m_Grid.getLeft();
		int y = m_Grid.getTop();
		int w = m_Grid.getWidth();
		int h = m_Grid.getHeight();

		GGrid gGrid = buildGrid();
		
		// Layout units are twentieths of a point, so dividing by 20 gives a pixel per point; a
		// 2000 by 400 grid becomes a 100 by 20 image. Sizes under 20 are raised to one pixel,
		// since BufferedImage rejects zero.
		BufferedImage image = new BufferedImage(Math.max(1, w / 20), Math.max(1, h / 20), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		// Scaling by 0.05 matches the division by 20 above. The translate comes after the scale,
		// so it works in layout units and moves the grid's top-left corner to the image origin.
		g2d.scale(0.05, 0.05);
		g2d.translate(-x, -y);
		gGrid.draw(g2d);
		g2d.dispose();
		
		Rectangle bounds = new Rectangle(x + dx, y + dy, w, h);
		
		m_Slide.addImage(bounds, image);
	}

	//------------------------------------------------------------------------
	private GGrid buildGrid()
	{
		// Grid construction is shared with the PDF output, so both formats draw the grid from the
		// same builder.
		return com.alvator.report2.physical.pdf.GridRenderer.buildGrid(m_Grid);
	}
	
	//------------------------------------------------------------------------
	private final PPTRenderer m_Renderer;
	private final Slide m_Slide;
	private final Grid m_Grid;
}
