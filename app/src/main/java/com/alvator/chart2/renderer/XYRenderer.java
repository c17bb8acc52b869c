/*
 * Builds XY charts for chart types whose name starts with "XY". getChart dispatches to getXYChart,
 * which gets its plot from getPlot and adds legend, title, background and the configure script.
 * getPlot picks axes from the dataset kind through getXYAxis and an item renderer from the exact
 * type name, then styles the axes, gridlines and value labels. The static setValue builds the
 * value labels: it makes a number format, asks the renderer instance for a label generator, and
 * turns model Position objects, or the defaults, into JFreeChart label positions.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.Font;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Position;
import com.alvator.chart2.model.Value;
import com.alvator.chart2.model.XYType;
import com.alvator.chart2.model.XYUi;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.TextAnchor;

public class XYRenderer extends Abstract2DChartRenderer {
	public XYRenderer(IChart chart) {
		super(chart);
	}

	public JFreeChart getChart(Object context, DatasetHolder data)
			throws ChartException {
		String type = m_Chart.getType();
		// Any other type name yields null rather than an exception; the exact XY variant is
		// checked later in getPlot.
		if (type.startsWith("XY"))
			return getXYChart(context, data);
		return null;
	}

	protected ValueAxis[] getXYAxis(XYDataset dataset) {
		ValueAxis xAxis = null, yAxis = null;
		// Time series get a date x axis, and other datasets get number axes. Auto range does not
		// force zero, so values from 100 to 120 give an axis near 100 to 120 instead of 0 to 120.
		if (dataset instanceof TimeSeriesCollection) {
			xAxis = new DateAxis();
			yAxis = new NumberAxis();
			((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
		} else {
			xAxis = new NumberAxis();
			((NumberAxis) xAxis).setAutoRangeIncludesZero(false);
			yAxis = new NumberAxis();
			((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
		}
		return new ValueAxis[] { xAxis, yAxis };
	}

	protected XYPlot getPlot(Object context, DatasetHolder data)
			throws ChartException {

		XYDataset dataset = (XYDataset) data.getDataset();
		ValueAxis[] xyAxis = getXYAxis(dataset);
		ValueAxis xAxis = xyAxis[0], yAxis = xyAxis[1];

		XYItemRenderer renderer = null;
		String type = m_Chart.getType();
		// Only these four names are accepted; any other name, such as "XY-Bar", throws
		// ChartException.
		if ("XY-Scattered".equals(type)) {
			renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES);
			((StandardXYItemRenderer) renderer).setBaseShapesFilled(Boolean.TRUE);
		} else if ("XY-Line".equals(type))
			renderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
		else if ("XY-LineShape".equals(type))
			renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES);
		else if ("XY-CurveLine".equals(type))
			renderer = new XYSplineRenderer();
		else
			throw new ChartException("No XY chart type: " + type + " available");
		XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
		plot.setOrientation(PlotOrientation.VERTICAL);
		XYUi ui = ((XYType) m_Chart.getChartType()).getXYUi();
		plot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(),
				(Color) null));

		setRangeAxis(plot, ui.getYAxis());
		setDomainAxis(plot, ui.getXAxis());
		// This is called with this renderer, so a subclass's getLabelGenerator override is used.
		setValue(this, m_Chart, plot, ui.getValue(), ui.getPositivePosition(),
				ui.getNegativePosition());

		plot.setDomainGridlinesVisible(ui.isDomainGridlinesVisible());
		plot.setRangeGridlinesVisible(ui.isRangeGridlinesVisible());

		return plot;
	}

	protected JFreeChart getXYChart(Object context, DatasetHolder data)
			throws ChartException {
		XYPlot plot = getPlot(context, data);

		JFreeChart chart = new JFreeChart(plot);

		ChartType ct = ((Chart) m_Chart).getChartType();
		setLegend(chart, ct.getLegend(), data.getLegend());

		setTitle(chart, ct.getTitle(), data.getTitle());
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());

		processScript(context, chart, m_Chart.getOnConfigure());
		return chart;
	}

	/**
	 * With a format, labels use "{2}", the item's y value, and the same NumberFormat serves both x
	 * and y. Without one, the generator's default label format applies.
	 */
	protected AbstractXYItemLabelGenerator getLabelGenerator(String type,
			NumberFormat format) {
		AbstractXYItemLabelGenerator generator = null;
		if (format != null)
			generator = new StandardXYItemLabelGenerator("{2}", format, format);
		else
			generator = new StandardXYItemLabelGenerator();
		return generator;
	}

	public static void setValue(XYRenderer chart, IChart c, XYPlot plot,
			Value v, Position p, Position n) {
		String type = c.getType();
		// If there is no Value model, or it is invisible, the renderer's labels are left
		// untouched.
		if (v == null)
			return;
		if (!v.isVisible())
			return;
		XYItemRenderer renderer = plot.getRenderer();
		Format f = (Format) v.getFormat();
		NumberFormat format = null;
		if (Formatter.notNone(f)) {
			Locale loc = getLocale(c, f);
			format = Formatter.buildNumberFormatter(f, loc);
		}

		// The cast works because StandardXYItemLabelGenerator also implements
		// XYItemLabelGenerator; an override must return such a generator too.
		XYItemLabelGenerator gener = (XYItemLabelGenerator) chart
				.getLabelGenerator(type, format);

		// Without a font, labels keep the renderer's existing font and paint.
		Font vf = v.getFont();
		if (vf != null) {
			renderer.setBaseItemLabelFont(vf.getAWTFont());
			renderer.setBaseItemLabelPaint(StandardColor.lookup(vf
					.getFontColor()));
		}

		renderer.setBaseItemLabelGenerator(gener);
		// Missing positions fall back to the defaults below, so both the positive and the negative
		// label position are always set.
		if (p == null)
			p = XYRenderer.getPositivePosition();

		ItemLabelPosition positionPos = build(p);

		renderer.setBasePositiveItemLabelPosition(positionPos);

		if (n == null)
			n = XYRenderer.getNegativePosition();

		ItemLabelPosition positionNeg = build(n);

		renderer.setBaseNegativeItemLabelPosition(positionNeg);

		renderer.setBaseItemLabelsVisible(true);
	}

	private static ItemLabelPosition build(Position p) {
		ItemLabelAnchor position = ItemAnchorUtil.lookup(p.getPosition());
		TextAnchor anchor = TextAnchorUtil.lookup(p.getAnchor());
		TextAnchor pivot = TextAnchorUtil.lookup(p.getPivot());

		// Converts the model angle from degrees to radians; for example, 90 gives π/2 and 180
		// gives π.
		double rangle = 2 * Math.PI * p.getAngle() / 360;
		return new ItemLabelPosition(position, anchor, pivot, rangle);
	}

	/**
	 * Default position for labels on positive values, used when the model supplies none.
	 */
	private static Position getPositivePosition() {
		Position position = new Position();
		position.setPosition("Outside1");
		position.setAnchor("Baseline");
		position.setPivot("Baseline");
		return position;
	}

	/**
	 * Default for negative values; it differs from the positive default only in its position name.
	 */
	private static Position getNegativePosition() {
		Position position = new Position();
		position.setPosition("Outside6");
		position.setAnchor("Baseline");
		position.setPivot("Baseline");
		return position;
	}
}
