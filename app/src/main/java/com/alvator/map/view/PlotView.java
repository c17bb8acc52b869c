/*
 * Fits a Plot into its layout rectangle with one scale for both axes, centred, and flipped when
 * the plot's origin is bottom-left. The forward transform paints the plot and is shared with layer
 * views; the inverse maps screen points back for hit testing. doLayout rebuilds both only when the
 * rectangle changes or setPlot has cleared it.
 */
package com.alvator.map.view;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.map.FillData;
import com.alvator.map.IShape;
import com.alvator.map.Plot;
import com.alvator.map.model.MapFile;
import com.alvator.map.panel.IMapHost;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PlotView implements IView
{
	private static final ElxLoggerJ
		m_Log = ElxLoggerJ.getLogger(PlotView.class);

	public PlotView(IMapHost plotPanel, MapFile mapFile)
	{
		m_PlotPanel = plotPanel;
		m_MapFile = mapFile;
	}

	public IMapHost getPlotPanel()
	{
		return m_PlotPanel;
	}

	public void setFillData(FillData fillData)
	{
		m_FillData = fillData;
	}

	public void setPlot(Plot plot)
	{
		m_Plot = plot;
		// Clearing the rectangle makes the next doLayout rebuild the transforms for the new plot,
		// even when the rectangle is unchanged.
		m_Rect = null;
	}

	public Rectangle doLayout(Rectangle rect)
	{
		if(m_Rect==null || !m_Rect.equals(rect))
		{
			m_Rect = rect;
			buildTransform();
		}
		return rect;
	}

	public boolean hasPlot()
	{
		return m_Plot!=null;
	}

	public Plot getPlot()
	{
		return m_Plot;
	}

	public IShape getShapeAt(Point viewPt)
	{
		// Null until buildTransform has run with a plot.
		if(m_InverseTransform==null)
			return null;

		Point2D.Float srcPt = new Point2D.Float();

		m_InverseTransform.transform(viewPt, srcPt);

		return m_Plot.getShapeAt(srcPt);
	}

	public IShape getShape(int id)
	{
		return m_Plot.getShape(id);
	}

	public Rectangle getRectangle()
	{
		return m_Rect;
	}

	public void paint(Graphics2D g2D)
	{
		if(m_Plot!=null)
		{
			AffineTransform saveTransform = g2D.getTransform();

			AffineTransform newTransform = new AffineTransform(saveTransform);

			// Concatenating keeps any transform already set on g2D.
			newTransform.concatenate(m_Transform);

			g2D.setTransform(newTransform);

			Color fillColor = StandardColor.lookup(m_MapFile.getForegroundColor());
			Color lineColor = StandardColor.lookup(m_MapFile.getLineColor());

			m_Plot.draw(g2D, lineColor, fillColor, m_MapFile.getMapKey(), m_FillData);

			// Restore
			g2D.setTransform(saveTransform);
		}
	}

	public AffineTransform getTransform()
	{
		return m_Transform;
	}

	public AffineTransform getInverseTransform()
	{
		return m_InverseTransform;
	}

	/**
	 * Example: rect (0,0,400,300) and bounds (100,50,200,100) give scale min(2, 3) = 2 and yBuffer
	 * 100; with the flip, data x 100 lands on pixel 0 and data y runs from 250 up to 50, leaving
	 * 50 pixels above and below.
	 */
	protected void buildTransform()
	{
		if(m_Plot!=null)
		{
			Rectangle2D plotDataDim = m_Plot.getBounds();

			m_Transform = new AffineTransform();
			m_Transform.translate(m_Rect.x, m_Rect.y);

			// If the origin is in the bottom left then we need to flip it
			if(m_Plot.isOriginBottomLeft())
			{
				// Moving down by the height and then mirroring y puts the bottom of the plot on
				// the bottom edge of the rectangle.
				m_Transform.translate(0.0, m_Rect.height);
				m_Transform.scale(1.0, -1.0);
			}

			// Use the same scale in x & y
			double scale = Math.min(
				(double) m_Rect.width / plotDataDim.getWidth(),
				(double) m_Rect.height / plotDataDim.getHeight());

			// These are the unused pixels; halving them centres the plot, and dividing by scale
			// turns them into data units because that shift is concatenated after the scale.
			double xBuffer = m_Rect.width - (scale * plotDataDim.getWidth());
			double yBuffer = m_Rect.height - (scale * plotDataDim.getHeight());

			// scale to match the view rectangle
			m_Transform.scale(scale, scale);

			// Put it at the origin, so everything is positive
			m_Transform.translate(-plotDataDim.getX(), -plotDataDim.getY());

			// Move it to match the view's rectangle centre
			m_Transform.translate(xBuffer / 2 / scale, yBuffer / 2 / scale);

			// If inversion fails the error is only logged, and m_InverseTransform keeps its
			// previous value.
			try
			{
				m_InverseTransform = m_Transform.createInverse();
			}
			catch (NoninvertibleTransformException e)
			{
				m_Log.error("Error creating inverse transform", e);
			}
		}
		else
		{
			m_Transform = null;
			m_InverseTransform = null;
		}
	}

	private final IMapHost m_PlotPanel;
	private final MapFile m_MapFile;
	private Plot m_Plot;
	private Rectangle m_Rect;

	private AffineTransform m_Transform;
	private AffineTransform m_InverseTransform;
	private FillData m_FillData;
}
