/*
 * Builds a 3D scatter chart in the same way as the 3D category chart: a LimnPlotJ over the chart
 * model and dataset holder, wrapped in a JFreeChart with legend and title from the Scatter3dType.
 * Backgrounds and camera come from the type's Category3dUi. The camera angle is set after the
 * onConfigure script runs, so the script cannot change it.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.LimnPlotJ;
import com.alvator.chart2.model.Category3dUi;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Scatter3dType;
import com.alvator.limn.Angle3d;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

/**
 * 3D scatter chart drawn by LimnPlotJ; it shares the Category3dUi settings.
 */
public class LimnScatterRenderer extends AbstractChartRenderer {
	/**
	 * Set in the constructor from the chart's type.
	 */
	private Scatter3dType m_ScatterType;

	public LimnScatterRenderer(IChart chart) {
		super(chart);

		ChartType type = chart.getChartType();
		// Checked only when assertions are on; otherwise a mismatched type fails with
		// ClassCastException on the next line.
		assert type instanceof Scatter3dType;
		m_ScatterType = (Scatter3dType) type;

	}

	public JFreeChart getChart(Object parent, DatasetHolder dataHolder)
			throws ChartException {
		Category3dUi tu = m_ScatterType.getCategory3dUi();

		// Needs the model to be a concrete Chart for this cast.
		LimnPlotJ plot = new LimnPlotJ((Chart) m_Chart, dataHolder);

		JFreeChart chart = new JFreeChart(plot);
		setLegend(chart, m_ScatterType.getLegend(), dataHolder.getLegend());
		setTitle(chart, m_ScatterType.getTitle(), dataHolder.getTitle());
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());
		plot.setBackgroundPaint(StandardColor.lookup(tu.getPlotBackground(),
				(Color) null));

		processScript(parent, chart, m_Chart.getOnConfigure());
		// Set after processScript, so a script's camera change is replaced here.
		plot.setCameraAngle(new Angle3d(tu.getCameraX(), tu.getCameraY(), tu
				.getCameraZ()));

		return chart;
	}
}
