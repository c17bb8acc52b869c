package com.alvator.chart2.windrose;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Renderer designed for a sixteen point wind rose.
 * This class knows how chop data chunks in a manner that will fit
 * on the plot.
 * 
 */
public class WindRoseItemRenderer extends DefaultPolarItemRenderer {

	public static final String[] ANGLE_NAMES = { 
		"N", "NNE", "NE", "ENE",
		"E", "ESE", "SE", "SSE",
		"S", "SSW", "SW", "WSW",
		"W", "WNW", "NW", "NNW"
	};

	public WindRoseItemRenderer() {
		// Ticks carry sector centre angles with compass names, in matching order.
		for (int i=0; i < ANGLE_NAMES.length; i++) {
			NumberTick tick =
				new NumberTick(ANGLES[i], ANGLE_NAMES[i],
				TextAnchor.CENTER, TextAnchor.CENTER, 0.0);
			m_AngleTicks.add(tick);
		}
	}

	@Override
	public void setPlot(PolarPlot plot)
	{
		super.setPlot(plot);

		// Requires the plot's dataset to be a WindRoseDataset; any other type fails here.
		WindRoseDataset dataset = (WindRoseDataset)plot.getDataset();
		m_TotalRecords = dataset.getTotalCount();

		m_MaxSteps = 0;
		m_StepsData = new ArrayList<Steps>();
		for (int i = 0; i < ANGLES.length; ++i)
		{
			Steps steps = new Steps(dataset.getData(i));
			m_MaxSteps = Math.max(m_MaxSteps, steps.getSize());
			m_StepsData.add(steps);
		}

		// The outer ring is the busiest sector's share rounded up to a tenth, so every stack fits.
		m_MaxPercent = decideMaxPercent(m_MaxSteps, m_TotalRecords);
		// Record count reaching the outer edge; stack heights are divided by it.
		m_MaxRecords = m_MaxPercent * m_TotalRecords;

		// Only calm records give 0, which the axis rejects as a range, so its default range stays.
		if (m_MaxPercent != 0)
		{
			plot.getAxis().setRange(new Range(0.0d, m_MaxPercent));
		}
	}

	// Draws our piecewise circles (circular sectors, whatever)
	public void drawSeries(Graphics2D g2, Rectangle2D dataArea,
			PlotRenderingInfo info, PolarPlot plot, XYDataset dataset, int series)
	{
		for (int angle = 0; angle < ANGLES.length; angle++)
		{
			int[] steps = m_StepsData.get(angle).getStepData();
			double lowerPart = 0;
			// Stacks Beaufort buckets outward within each sector, lowest bucket innermost; empty
			// buckets add no band.
			for (int i = 0; i < steps.length; ++i)
			{
				if (steps[i] > 0)
				{
					double ratio = steps[i] / m_MaxRecords;

					Shape shape = getShape(
							(WindRosePlot)plot, dataArea, angle, lowerPart, lowerPart + ratio);
					
					drawShape(g2, shape, i);

					lowerPart += ratio;
				}
			}
		}
	}


	/**
	 * Example: 37 of 200 records is 0.185, times 10 is 1.85, ceiling 2, result 0.2. Zero total
	 * records gives NaN or infinity.
	 */
	private double decideMaxPercent(int maxSteps, int totalRecords)
	{
		// work with percent on the axis...
		double percent = maxSteps / (double)totalRecords;
		percent *= 10d;
		percent = Math.ceil(percent);
		percent /= 10d;
		return percent;
	}

	private void drawShape(Graphics2D g2, Shape shape, int seriesIndex) {
		g2.setColor(getColor(seriesIndex));
		g2.fill(shape);
		// Each band is outlined in blue after filling so bands of similar grey stay distinct.
		g2.setColor(Color.blue);
		g2.setStroke(SOLID);
		g2.draw(shape);
	}

	/**
	 * Paints the angular grid lines and labels.  
	 * 
	 * @param g2 the graphics device.
	 * @param plot the plot.
	 * @param ticks the ticks.
	 * @param area the data area. 
	 */
	@Override
	public void drawAngularGridLines(
			Graphics2D g2, PolarPlot plot, List ticks, Rectangle2D area) {

		g2.setFont(plot.getAngleLabelFont());
		g2.setStroke(plot.getAngleGridlineStroke());
		g2.setPaint(plot.getAngleGridlinePaint());
		double unitLength = 1.0;
		// Spokes span radius 0 to 1, then labels sit 5 percent beyond the outer edge.
		PolarPosition position = new PolarPosition(area, unitLength);

		Iterator i = m_AngleTicks.iterator();
		while (i.hasNext()) {
			NumberTick tick = (NumberTick) i.next();
			double a = tick.getNumber().doubleValue();
			Point2D p = position.translate(a, 0);
			Point2D q = position.translate(a, unitLength);
			g2.draw(new Line2D.Double(p, q));
			if (plot.isAngleLabelsVisible()) {
				Point2D labelPos = position.translate(a, unitLength * 1.05);
				g2.setPaint(plot.getAngleLabelPaint());
				TextUtilities.drawAlignedString(tick.getText(), g2, 
						(int) labelPos.getX(), (int) labelPos.getY(), 
						TextAnchor.CENTER);
			}
		}

	}


	/**
	 * Paints the radial grid lines.  
	 * 
	 * @param g2 the graphics device.
	 * @param plot the plot.
	 * @param axis the radial axis.
	 * @param ticks the ticks.
	 * @param area the data area. 
	 */
	public void drawRadialGridLines(Graphics2D g2, PolarPlot plot,
			ValueAxis axis, List ticks, Rectangle2D area) {

		Iterator i;
		// draw radial grid lines
		g2.setFont(axis.getTickLabelFont());
		g2.setPaint(plot.getRadiusGridlinePaint());
		g2.setStroke(plot.getRadiusGridlineStroke());
		Point origin = new Point((int) area.getCenterX(), (int) area.getCenterY());
		PolarPosition position = new PolarPosition(area, axis.getUpperBound());

		i = ticks.listIterator();
		while (i.hasNext()) {
			NumberTick tick = (NumberTick) i.next();
			// Radius is measured along east, the 90 degree direction, so the x offset from centre
			// equals the ring radius.
			double x = position.translate(90.0, tick.getNumber().doubleValue()).getX();
			// Uses the area centre, which matches PolarPosition only when MARGIN is inset equally
			// on each side.
			int radius = (int) (x - origin.x);
			int ulx = (origin.x - radius);
			int uly = (origin.y - radius);
			int lrx = radius * 2;
			int lry = radius * 2;
			java.awt.geom.Ellipse2D circle = new java.awt.geom.Ellipse2D.Double(ulx, uly, lrx, lry);
			g2.setPaint(plot.getRadiusGridlinePaint());
			g2.draw(circle);
		}
	}


	//----------------------------------------------------------------------
	// Shape helpers

	/**
	 * Creates a wedge like shape 22.5 degrees centered on index.
	 * Zero degrees is North
	 */
	public static Shape getShape(
			WindRosePlot plot, Rectangle2D area, int index, double lower, double upper) {

		double halfway = getAngle(index);
		double start = halfway - HALF_ANGLE;
		double stop = halfway + HALF_ANGLE;

		GeneralPath path = new GeneralPath();
		// Radii lower and upper are fractions of the outer edge, since the frame uses 1.0 as
		// maximum.
		PolarPosition position = new PolarPosition(area, 1.0);
		// Start inside...
		Point2D startInside = position.translate(start, lower);
		Point2D stopInside = position.translate(stop, lower);

		// Trace our way around
		path.moveTo((float) startInside.getX(),	(float) startInside.getY());
		// Five points approximate the outer arc; the inner arc is retraced backwards to close the
		// band.
		double[] d = step(start, stop, 5);
		for (int i = 0; i < d.length; i++) {
			Point2D next = position.translate(d[i], upper);
			path.lineTo((float) next.getX(), (float) next.getY());
		}
		path.lineTo((float) stopInside.getX(), (float) stopInside.getY());
		// Trace back
		for (int i = d.length-1; i >= 0; i--) {
			Point2D next = position.translate(d[i], lower);
			path.lineTo((float) next.getX(), (float) next.getY());
		}
		path.closePath();

		return path;
	}


	/**
	 * Returns steps values evenly spaced from start to stop inclusive. Example: 0 to 20 with 5
	 * gives 0, 5, 10, 15, 20. Steps of 1 divides by zero.
	 */
	public static double[] step(double start, double stop, int steps) {
		double[] d = new double[steps];
		double cursor = start;
		int remains = d.length-1;
		for (int i = 0; i < d.length; i++) {
			d[i] = cursor;
			cursor += (stop - cursor) / remains;
			remains--;
		}

		return d;
	}

	public static Color getColor(int index) {
		// Higher buckets are darker: bucket 12 gives 63. Index above 15 yields a negative value
		// that Color rejects.
		int grey = 255-(16*index);
		return new Color(grey, grey, grey, 196);
	}

	/**
	 * Given an angle index, returns the angle, GPS style.
	 * Note that 0 is north
	 */
	public static double getAngle(int index) {
		return ANGLES[index];
	}

	// angle -> ticks
	private List<NumberTick> m_AngleTicks = new ArrayList<NumberTick>();

	private static final double ANGLE = 22.5;
	private static final double HALF_ANGLE = 11.25;

	/**
	 * ANGLES[i] is i times 22.5, so 16 sector centres from 0 to 337.5.
	 */
	private static double[] ANGLES = new double[ANGLE_NAMES.length];
	static {
		for (int i=0; i<ANGLES.length; i++) {
			ANGLES[i] = i * ANGLE;
		}
	}

	public static final Stroke SOLID = new BasicStroke(1.0f);


	private static class Steps
	{
		public Steps(List<WindRoseDataset.Datum> data)
		{
			m_Count = data.size();
			// one counter per Beaufort bucket
			m_Steps = new int[13];
			for (WindRoseDataset.Datum datum : data)
			{
				++m_Steps[datum.bucket];
			}
		}

		public int getSize()
		{
			return m_Count;
		}

		public int[] getStepData()
		{
			return m_Steps;
		}

		private final int[] m_Steps;
		private final int m_Count;
	}

	private int m_TotalRecords;
	private int m_MaxSteps;
	private List<Steps> m_StepsData;
	private double m_MaxPercent;

	// Record count that reaches the outer edge of the rose
	private double m_MaxRecords;

}
