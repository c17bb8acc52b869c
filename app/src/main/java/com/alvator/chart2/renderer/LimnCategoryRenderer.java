/*
 * Builds a 3D category chart. A LimnPlotJ is made from the chart model and dataset holder and
 * wrapped in a JFreeChart. Legend, title and both backgrounds are set from the Category3dType and
 * its Category3dUi. The onConfigure script runs before the camera angle is applied, so the camera
 * always ends up at the UI's X, Y and Z values.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.LimnPlotJ;
import com.alvator.chart2.model.Category3dType;
import com.alvator.chart2.model.Category3dUi;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.IChart;
import com.alvator.limn.Angle3d;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

/**
 * 3D category chart drawn by LimnPlotJ, so there are no JFreeChart axes to configure.
 */
public class LimnCategoryRenderer extends AbstractChartRenderer {
	/**
	 * Set in the constructor from the chart's type.
	 */
	private Category3dType m_CategoryType;

	public LimnCategoryRenderer(IChart chart) {
		super(chart);

		ChartType type = chart.getChartType();
		// The assert only fires with assertions enabled; without them, a wrong type fails at the
		// cast below instead.
		assert type instanceof Category3dType;
		m_CategoryType = (Category3dType) type;
	}

	public JFreeChart getChart(Object parent, DatasetHolder dataHolder)
			throws ChartException {
		Category3dUi tu = m_CategoryType.getCategory3dUi();

		// The model is passed as a concrete Chart, so the IChart given to the constructor must be
		// one.
		LimnPlotJ plot = new LimnPlotJ((Chart) m_Chart, dataHolder);

		JFreeChart chart = new JFreeChart(plot);
		setLegend(chart, m_CategoryType.getLegend(), dataHolder.getLegend());
		setTitle(chart, m_CategoryType.getTitle(), dataHolder.getTitle());
		chart.setBackgroundPaint(m_Chart.getBackgroundColor());
		plot.setBackgroundPaint(StandardColor.lookup(tu.getPlotBackground(),
				(Color) null));

		processScript(parent, chart, m_Chart.getOnConfigure());
		// Applied after the script, so this angle overrides any camera setting the script makes.
		plot.setCameraAngle(new Angle3d(tu.getCameraX(), tu.getCameraY(), tu
				.getCameraZ()));

		return chart;
	}
}
