/*
 * Presents one sub-plot of a composite chart as a standalone IChart, so the renderer factory and
 * the per-type renderers can draw it. The type, category and chart type come from the sub-plot,
 * while the background colour, locale and on-configure script come from the parent chart. Most
 * setters do nothing, and the file object and group are always null.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.CompositeChart;
import com.alvator.chart2.model.CompositeChartType;
import com.alvator.chart2.model.Group;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.SubPlot;
import com.alvator.report2.raw.model.Script;
import com.alvator.repository.RMLFileObject;

import java.util.Locale;

public class CompositeChartWrapper
    implements IChart {

    private CompositeChart m_MultiChart;
    private SubPlot m_SubPlot;

    private ChartType m_SubPlotChartType;

    public CompositeChartWrapper(CompositeChart multiChart, SubPlot subPlot) {
        m_MultiChart = multiChart;
        m_SubPlot = subPlot;

        CompositeChartType parentType = (CompositeChartType)m_MultiChart.getChartType();
        m_SubPlotChartType = m_SubPlot.getChartType();
        // The parent's legend is written onto the sub-plot's own chart type, so wrapping changes
        // that sub-plot object itself, not just this view.
        m_SubPlotChartType.setLegend(parentType.getLegend());
    }

    public java.awt.Color getBackgroundColor() {
        return m_MultiChart.getBackgroundColor();
    }

    public String getCategory() {
        return m_SubPlot.getCategory();
    }

    public ChartType getChartType() {
        return m_SubPlotChartType;
    }

    public RMLFileObject getFileObject() {
        return null;
    }

    public Locale getLocale() {
        return m_MultiChart.getLocale();
    }

    public Script getOnConfigure() {
        return m_MultiChart.getOnConfigure();
    }

    public String getType() {
        return m_SubPlot.getType();
    }

    public void setBackgroundColor(java.awt.Color c) {

    }

    public void setCategory(String category) {

    }

    /**
     * This replaces the parent's chart type, yet getChartType keeps returning the sub-plot type
     * captured in the constructor.
     */
    public void setChartType(ChartType type) {
        m_MultiChart.setChartType(type);
    }

    public void setFileObject(RMLFileObject fileObject) {

    }

    public void setLocale(Locale locale) {

    }

    public void setOnConfigure(Script value) {

    }

    public void setType(String type) {

    }

    public void loaded() {
        m_MultiChart.loaded();
    }
    
    public Group getGroup() {
    	return null;
    }
}
