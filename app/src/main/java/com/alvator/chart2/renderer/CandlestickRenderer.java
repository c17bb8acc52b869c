/*
 * Builds a candlestick chart: an XYPlot with a date domain axis, a number range axis and
 * JFreeChart's candlestick renderer over the holder's dataset. The plot is styled from the model's
 * HighLowUi, then the legend, title, chart background and on-configure script are applied in that
 * order.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.HighLowType;
import com.alvator.chart2.model.HighLowUi;
import com.alvator.chart2.model.IChart;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

public class CandlestickRenderer
extends Abstract2DChartRenderer
{

	/**
	 * The constructor casts the chart type, so a chart whose type is not a HighLowType fails there
	 * with ClassCastException.
	 */
	private HighLowType m_HighLowType;

	public
	CandlestickRenderer(IChart chart)
	{
		super(chart);

		m_HighLowType = (HighLowType) chart.getChartType();
	}

	@Override
	public JFreeChart
	getChart(Object cxt, DatasetHolder dh)
	throws ChartException
	{
		HighLowUi hlui = m_HighLowType.getHighLowUi();

		DateAxis dateAxis = new DateAxis();
		NumberAxis numberAxis = new NumberAxis();
		// Fully qualified because this class has the same simple name.
		org.jfree.chart.renderer.xy.CandlestickRenderer renderer = new org.jfree.chart.renderer.xy.CandlestickRenderer();

		// The holder's dataset must be an XYDataset, or the cast fails.
		XYPlot plot = new XYPlot((XYDataset)dh.getDataset(), dateAxis, numberAxis, renderer);

		plot.setBackgroundPaint(StandardColor.lookup(hlui.getPlotBackground(), (Color)null));

		// The key axis settings go to the domain axis and the value axis settings to the range
		// axis.
		setDomainAxis(plot, hlui.getKeyAxis());
		setRangeAxis(plot, hlui.getValueAxis());

		JFreeChart jfChart = new JFreeChart(plot);

		setLegend(jfChart, m_HighLowType.getLegend(), dh.getLegend());
		
		setTitle(jfChart, m_HighLowType.getTitle(), dh.getTitle());

		jfChart.setBackgroundPaint(m_Chart.getBackgroundColor());
		
		// Runs after every other setting, so changes the script makes override them.
		processScript(cxt, jfChart, m_Chart.getOnConfigure());

		return jfChart;
	}
}
