/*
 * Builds a time-based wind chart. getChart puts a WindDataset on an XYPlot with a date domain axis
 * and a fixed range axis. The nested WR renderer draws each item as a line whose length follows
 * the wind force and whose angle follows the wind direction. Legend, title, background and the
 * configure script are applied, and gridline visibility is set from the model last.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.WindType;
import com.alvator.chart2.model.WindUi;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.WindItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.WindDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class WindRenderer extends Abstract2DChartRenderer {
	public WindRenderer(IChart chart) {
		super(chart);
		m_WindType = (WindType) chart.getChartType();
	}

	public JFreeChart getChart(Object context, DatasetHolder data)
			throws ChartException {
		WindUi w = m_WindType.getWindUi();
		DateAxis xAxis = new DateAxis("DateAxis");
		NumberAxis yAxis = new NumberAxis(null);
		// The range is fixed at -15 to 15 rather than fitted to the force values.
		yAxis.setRange(new Range(-15, 15));

		XYPlot plot = new XYPlot((WindDataset) data.getDataset(), xAxis, yAxis,
				new WR());
		plot.setBackgroundPaint(StandardColor.lookup(w.getPlotBackground(),
				(Color) null));

		setDomainAxis(plot, w.getValueAxis());

		JFreeChart chart = new JFreeChart(plot);
		setLegend(chart, m_WindType.getLegend(), data.getLegend());
		setTitle(chart, m_WindType.getTitle(), data.getTitle());
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());

		processScript(context, chart, m_Chart.getOnConfigure());

		// These are set after the configure script, so the model's gridline settings win over any
		// gridline change the script makes.
		plot.setDomainGridlinesVisible(w.isDomainGridlinesVisible());
		plot.setRangeGridlinesVisible(w.isRangeGridlinesVisible());
		return chart;
	}

	/**
	 * Replaces item drawing with a single stroked line per item, using the series paint and
	 * stroke; no entities or crosshair state are recorded.
	 */
	private static class WR extends WindItemRenderer {
		public WR() {
		}

		public void drawItem(Graphics2D g2, XYItemRendererState state,
				Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
				ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
				int series, int item, CrosshairState crosshairState, int pass) {

			WindDataset d = (WindDataset) dataset;
			Paint paint = getItemPaint(series, item);
			Stroke arrowStroke = getItemStroke(series, item);
			g2.setPaint(paint);
			g2.setStroke(arrowStroke);

			Number timeN = d.getX(series, item);
			Number dirN = d.getWindDirection(series, item);
			Number forceN = d.getWindForce(series, item);

			// The direction is read as degrees and converted to radians for Graphics2D.rotate, so
			// 90 becomes π/2.
			double angle = Math.toRadians(dirN.doubleValue());

			RectangleEdge domainEdge = plot.getDomainAxisEdge();
			RectangleEdge rangeEdge = plot.getRangeAxisEdge();

			// The base sits at the item's time on the domain and at 0 on the range. The tip sits
			// at the same time and at the force value, so before rotation the line is vertical.
			// For example, force 5 draws from 0 up to 5 on the range axis.
			double time = timeN.doubleValue(), force = forceN.doubleValue();
			double yBase = timeN.doubleValue();
			double xBase = 0;
			double xBase_d = domainAxis.valueToJava2D(yBase, dataArea,
					domainEdge);
			double yBase_d = rangeAxis.valueToJava2D(xBase, dataArea, rangeEdge);
			double x = domainAxis.valueToJava2D(time, dataArea, domainEdge);
			double y = rangeAxis.valueToJava2D(force, dataArea, rangeEdge);

			// draw the force line rotated by the wind direction around its base
			Line2D.Double arrowLine = new Line2D.Double(xBase_d, yBase_d, x, y);
			// The rotation pivots on the base point, so the line swings around where it starts.
			g2.rotate(angle, xBase_d, yBase_d);
			g2.draw(arrowLine);
			// Undoing the rotation restores the transform, so later items and other drawing are
			// not rotated.
			g2.rotate(-angle, xBase_d, yBase_d);
		}
	}

	private WindType m_WindType;
}
