/*
 * Builds a JFreeChart thermometer from the chart's meter settings. The constructor caches the
 * meter type, and getChart wraps the dataset in a ThermometerPlot. It then applies units, colours,
 * range and up to three coloured subranges, and adds legend, title and the configure script.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.MeterInterval;
import com.alvator.chart2.model.MeterType;
import com.alvator.chart2.model.MeterUi;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.ValueDataset;

public class ThermometerRenderer extends AbstractChartRenderer {
	public ThermometerRenderer(IChart chart) {
		super(chart);
		m_ThermometerType = (MeterType) chart.getChartType();
	}

	public JFreeChart getChart(Object context, DatasetHolder data)
			throws ChartException {
		MeterUi m = m_ThermometerType.getMeterUi();
		ThermometerPlot plot = new ThermometerPlot((ValueDataset) data.getDataset());

		String units = m.getUnit();
		if (units != null)
			plot.setUnits(units);
		// Passing null cast to Color selects the lookup overload that takes a Color fallback.
		plot.setBackgroundPaint(StandardColor.lookup(m.getPlotBackground(),
				(Color) null));

		plot.setRange(m.getRangeMin(), m.getRangeMax());
		// the thermometer supports at most three subranges
		int count = m.getIntervalCount();
		// With five intervals, count becomes 3, so only intervals 0, 1 and 2 are drawn and the
		// rest are ignored.
		if (count > 3)
			count = 3;
		for (int i = 0; i < count; i++) {
			MeterInterval mi = m.getInterval(i);
			plot.setSubrangeInfo(i, mi.getMin(), mi.getMax());
			plot.setSubrangePaint(i, mi.getLineColor());
		}
		// A null outline paint leaves the plot without a border.
		plot.setOutlinePaint(null);

		plot.setMercuryPaint(StandardColor.lookup(m.getNeedleColor()));
		plot.setValuePaint(StandardColor.lookup(m.getValueColor()));

		// There is no title text and no built-in legend here; both are applied afterwards from the
		// model.
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());

		setLegend(chart, m_ThermometerType.getLegend(), data.getLegend());
		setTitle(chart, m_ThermometerType.getTitle(), data.getTitle());
		// The configure script runs after every setting above, so nothing here overwrites its
		// changes.
		processScript(context, chart, m_Chart.getOnConfigure());
		return chart;
	}

	private MeterType m_ThermometerType;

	public final static ElxLoggerJ m_Log = ElxLoggerJ
			.getLogger(ThermometerRenderer.class);
}
