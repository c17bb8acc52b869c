/*
 * Picks the renderer class for a chart by testing its type string against a fixed list of prefixes
 * and a few exact names, then builds that renderer around the same chart. The first matching
 * branch wins, so a specific name has to be tested before any shorter prefix it begins with. A
 * null type returns null without logging. An unmatched type is logged with its category and also
 * returns null, so callers must handle a null renderer.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.IChart;

public class ChartRenderFactory {
    public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ChartRenderFactory.class);

    public static AbstractChartRenderer getRenderer(IChart chart) {
        String type = chart.getType();
        if (type == null) return null;
        if (type.startsWith("Pie")) {
            return new PieRenderer(chart);
        } else if (type.startsWith("Column")) {
            return new CategoryRenderer(chart);
        } else if (type.startsWith("Bar")) {
            return new CategoryRenderer(chart);
        } else if (type.startsWith("Bubble")) {
            return new XYZRenderer(chart);
        } else if (type.startsWith("Area")) {
            return new CategoryRenderer(chart);
        } else if (type.startsWith("Line")) {
            return new CategoryRenderer(chart);
        } else if (type.startsWith("WindRose")) {
            return new WindRoseRenderer(chart);
        } else if (type.startsWith("Wind")) {
            return new WindRenderer(chart);
        } else if (type.startsWith("Waterfall")) {
            return new CategoryRenderer(chart);
        } else if (type.startsWith("XY")) {
            return new XYRenderer(chart);
        } else if (type.equals("HeatMapXY")) {
            return new XYZRenderer(chart);
        } else if (type.startsWith("Stocks-High-Low")) {
            return new HighLowRenderer(chart);
        } else if (type.equals("Meter-Thermometer")) {
            return new ThermometerRenderer(chart);
        } else if (type.startsWith("Meter")) {
            return new MeterRenderer(chart);
        } else if (type.startsWith("Polar")) {
            return new PolarRenderer(chart);
        } else if (type.startsWith("Stocks-Candlestick")) {
            return new CandlestickRenderer(chart);
        } else if (type.startsWith("3D-Column")) {
            return new LimnCategoryRenderer(chart);
        } else if (type.startsWith("3D-Area")) {
            return new LimnCategoryRenderer(chart);
        } else if (type.startsWith("3D-Line")) {
            return new LimnCategoryRenderer(chart);
        } else if (type.startsWith("3D-Scatter")) {
            return new LimnScatterRenderer(chart);
        } else if (type.startsWith("3D-Surface")) {
            return new LimnCategoryRenderer(chart);
        } else if (type.startsWith("Gantt")) {
            return new GanttRenderer(chart);
        } else {
            m_Log.error("Unable to locate chart type: " + chart.getCategory() + ":" + chart.getType());
            return null;
        }
    }
}
