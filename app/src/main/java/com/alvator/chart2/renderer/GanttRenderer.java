/*
 * Builds a horizontal Gantt chart from the chart model's Gantt settings. Categories go on the
 * domain axis and dates on the range axis, with JFreeChart's own Gantt renderer drawing the bars.
 * Axes, gridlines and plot background are set from the GanttTaskUi. The plot is then wrapped in a
 * JFreeChart that gets the legend, title and chart background. The chart's onConfigure script runs
 * last, so it sees and can change all of these settings.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.GanttTaskType;
import com.alvator.chart2.model.GanttTaskUi;
import com.alvator.chart2.model.IChart;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.DateFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;

public class GanttRenderer extends Abstract2DChartRenderer {
    /**
     * Taken from the chart in the constructor; a chart whose type is not a GanttTaskType makes the
     * constructor throw ClassCastException.
     */
    private GanttTaskType m_ChartType;

    public GanttRenderer(IChart chart) {
        super(chart);
        m_ChartType = (GanttTaskType) chart.getChartType();
    }

    public JFreeChart getChart(Object parent, DatasetHolder dataHolder)
            throws ChartException {
        GanttTaskUi tu = m_ChartType.getGanttTaskUi();
        CategoryAxis domainAxis = new CategoryAxis();
        DateAxis rangeAxis = new DateAxis();

        // Fully qualified because this class has the same simple name.
        CategoryItemRenderer renderer = new org.jfree.chart.renderer.category.GanttRenderer();
        // In IntervalCategoryToolTipGenerator, {3} is the task start and {4} the end. They are
        // shown with the JVM default-locale date format.
        renderer.setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator("{3} - {4}",
                DateFormat.getDateInstance()));
        // The holder's dataset must be a CategoryDataset or this cast throws.
        ElxCategoryPlot plot = new ElxCategoryPlot(
                (CategoryDataset) dataHolder.getDataset(), domainAxis, rangeAxis,
                renderer);

        // In horizontal orientation the task categories run down the side and time runs across.
        plot.setOrientation(PlotOrientation.HORIZONTAL);
        setRangeAxis(plot, tu.getValueAxis());
        setDomainAxis(plot, tu.getKeyAxis());

        plot.setDomainGridlinesVisible(tu.isDomainGridlinesVisible());
        plot.setRangeGridlinesVisible(tu.isRangeGridlinesVisible());

        // The (Color) null cast selects the lookup overload that takes a Color as its second
        // argument.
        plot.setBackgroundPaint(StandardColor.lookup(tu.getPlotBackground(),
                (Color) null));

        JFreeChart chart = new JFreeChart(plot);
        setLegend(chart, m_ChartType.getLegend(), dataHolder.getLegend());
        setTitle(chart, m_ChartType.getTitle(), dataHolder.getTitle());
        chart.setBackgroundPaint(m_Chart.getBackgroundColor());

        // Runs after all built-in settings so the script can override any of them.
        processScript(parent, chart, m_Chart.getOnConfigure());

        return chart;
    }
}
