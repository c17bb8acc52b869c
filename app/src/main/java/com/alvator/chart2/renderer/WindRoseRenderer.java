/*
 * Builds a wind rose chart by placing a WindRoseDataset on a WindRosePlot with a new WindRoseAxis.
 * It then applies the plot background, legend, title, chart background and the configure script
 * from the model.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.WindRoseType;
import com.alvator.chart2.model.WindRoseUi;
import com.alvator.chart2.windrose.WindRoseAxis;
import com.alvator.chart2.windrose.WindRoseDataset;
import com.alvator.chart2.windrose.WindRosePlot;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

public class WindRoseRenderer extends Abstract2DChartRenderer {
	public WindRoseRenderer(IChart chart) {
		super(chart);
		m_WindType = (WindRoseType) chart.getChartType();
	}

	public JFreeChart getChart(Object context, DatasetHolder data)
			throws ChartException {
		WindRoseUi w = m_WindType.getWindRoseUi();
		WindRoseAxis axis = new WindRoseAxis();

		// The dataset must be a WindRoseDataset; any other type fails this cast with
		// ClassCastException.
		WindRosePlot plot = new WindRosePlot(
				(WindRoseDataset) data.getDataset(), axis);
		plot.setBackgroundPaint(StandardColor.lookup(w.getPlotBackground(),
				(Color) null));

		JFreeChart chart = new JFreeChart(plot);

		setLegend(chart, m_WindType.getLegend(), data.getLegend());
		setTitle(chart, m_WindType.getTitle(), data.getTitle());
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());
		processScript(context, chart, m_Chart.getOnConfigure());
		return chart;
	}

	private WindRoseType m_WindType;
}
