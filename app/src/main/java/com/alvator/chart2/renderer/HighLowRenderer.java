/*
 * Builds a high-low chart: dates on the domain axis, numbers on the range axis, and JFreeChart's
 * high-low renderer with high-low tooltips over an XYPlot. Plot background and both axes come from
 * the HighLowUi. Legend, title and chart background are set on the wrapping JFreeChart, and the
 * onConfigure script runs last so it can override any of them.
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
import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

public class HighLowRenderer extends Abstract2DChartRenderer {
    /**
     * Cast from the chart type in the constructor; another type there throws ClassCastException.
     */
    private HighLowType m_HighLowType;

    public HighLowRenderer(IChart chart) {
        super(chart);
        m_HighLowType = (HighLowType) chart.getChartType();
    }

    public JFreeChart getChart(Object parent, DatasetHolder dataHolder)
            throws ChartException {
        HighLowUi tu = m_HighLowType.getHighLowUi();
        DateAxis domainAxis = new DateAxis();
        NumberAxis rangeAxis = new NumberAxis();

        // Fully qualified because this class shares the simple name HighLowRenderer.
        org.jfree.chart.renderer.xy.HighLowRenderer renderer = new org.jfree.chart.renderer.xy.HighLowRenderer();
        renderer.setToolTipGenerator(new HighLowItemLabelGenerator());

        // The holder's dataset must be an XYDataset for this cast to succeed.
        XYPlot plot = new XYPlot((XYDataset) dataHolder.getDataset(),
                domainAxis, rangeAxis, renderer);
        plot.setBackgroundPaint(StandardColor.lookup(tu.getPlotBackground(),
                (Color) null));

        // The key axis UI settings go on the domain axis and the value axis settings on the range.
        setDomainAxis(plot, tu.getKeyAxis());
        setRangeAxis(plot, tu.getValueAxis());

        JFreeChart chart = new JFreeChart(plot);
        setLegend(chart, m_HighLowType.getLegend(), dataHolder.getLegend());
        setTitle(chart, m_HighLowType.getTitle(), dataHolder.getTitle());
        chart.setBackgroundPaint(m_Chart.getBackgroundColor());

        // Runs last so the script sees the finished chart.
        processScript(parent, chart, m_Chart.getOnConfigure());

        return chart;
    }
}
