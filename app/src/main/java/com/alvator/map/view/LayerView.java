/*
 * Draws one map layer inside the plot area, reusing PlotView's transform so the layer lines up
 * with the plot. A cached layer reads its shapes once in the constructor and replays them from
 * m_Shapes; other layers reread the map source on every paint. After the shapes are drawn, the
 * returned points of interest are turned into pixel points, given to the host panel and marked
 * with dots.
 */
package com.alvator.map.view;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.map.IShape;
import com.alvator.map.IShapeIterator;
import com.alvator.map.IShapes;
import com.alvator.map.ListShapeIterator;
import com.alvator.map.Plot;
import com.alvator.map.model.Layer;
import com.alvator.map.model.MapSource;
import com.alvator.map.panel.IMapHost;
import com.alvator.map.panel.PointOfInterest;
import com.alvator.map.sax.MapFileLoader;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

public class LayerView implements IView
{
	private static final ElxLoggerJ
		m_Log = ElxLoggerJ.getLogger(LayerView.class);

	public LayerView(PlotView plotView, Layer layer)
	{
		m_PlotView = plotView;
		m_Layer = layer;

		// A failed or empty load leaves m_Shapes null, so loadShapes returns null and paint skips
		// this layer.
		if(m_Layer.isCache())
		{
			MapSource ms;
			try
			{
				ms = m_Layer.getMapSource();
				if(ms!=null)
				{
					IShapes shapes = MapFileLoader.loadShapes(ms);
					if(shapes!=null)
						m_Shapes = shapes.getShapes();
					else
						m_Log.warn("Can't cache shapes from "+m_Layer.getMapSource().getConfig());
				}
			}
			catch (IOException e)
			{
				m_Log.error("Error loading layer shapes: " + e, e);
			}
		}
	}

	/**
	 * The layer covers the same area as the plot, so it takes no space.
	 */
	public Rectangle doLayout(Rectangle rect)
	{
		return rect;
	}

	public void paint(Graphics2D g2D)
	{
		if(m_PlotView.hasPlot())
		{
			try
			{
				MapSource ms = m_Layer.getMapSource();
				if(ms!=null)
				{
					IShapeIterator iter = loadShapes(ms);
					if(iter!=null)
					{
						// The plot transform goes on top of the current one so outer transforms
						// still apply, and the original is kept so it can be restored.
						AffineTransform saveTransform = g2D.getTransform();
						AffineTransform newTransform = new AffineTransform(saveTransform);

						AffineTransform plotTransform = m_PlotView.getTransform();
						newTransform.concatenate(plotTransform);

						g2D.setTransform(newTransform);

						Color fillColor = StandardColor.lookup(m_Layer.getFillColor());
						Color lineColor = StandardColor.lookup(m_Layer.getLineColor());

						try
						{
							m_Log.debug("Begin drawing of layer "+m_Layer.getName());

							List<PointOfInterest> pois = Plot.drawLayer(g2D, iter, fillColor, lineColor);

							// Restore the graphics so we can draw points of interest
							g2D.setTransform(saveTransform);

							IMapHost plotPanel = m_PlotView.getPlotPanel();

							Point2D srcPt = new Point2D.Double();

							for(PointOfInterest poi : pois)
							{
								// Only the plot transform is applied, so the pixel point is in the
								// coordinates g2D has once the saved transform is back.
								plotTransform.transform(poi.getViewPoint(), srcPt);

								Point pt = new Point((int)srcPt.getX(), (int)srcPt.getY());
								poi.setPixelPoint(pt);

								plotPanel.addPointOfInterest(poi);

								g2D.setColor(plotPanel.getPointOfInterestColor(poi, fillColor));

								// A 7-pixel dot centred on the point, drawn after the restore so
								// its size does not scale with the map.
								g2D.fillOval(pt.x-3, pt.y-3, 7, 7);
							}
							m_Log.debug("End drawing of layer "+m_Layer.getName());
						}
						catch(IOException pe)
						{
							m_Log.error("Unabled to draw layer: "+pe, pe);
						}
					}
				}
			}
			catch (IOException e)
			{
				m_Log.error("Error loading layer shapes: " + e, e);
			}
		}
	}

	private IShapeIterator loadShapes(MapSource ms) throws IOException
	{
		if(m_Layer.isCache())
		{
			if(m_Shapes!=null)
				return new ListShapeIterator(m_Shapes);
			else
				return null;
		}
		else
			return MapFileLoader.loadShapeIterator(ms);
	}

	private final PlotView m_PlotView;
	private final Layer m_Layer;
	private List<? extends IShape> m_Shapes;
}
