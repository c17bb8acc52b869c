/*
 * Contract for turning a chart model and its dataset into a JFreeChart.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.ChartException;

import org.jfree.chart.JFreeChart;

public interface IChartRenderer {
    JFreeChart getChart(Object parent, DatasetHolder dataset)
            throws ChartException;
}
