/*
 * Builds one JFreeChart out of the sub-plots of a composite chart. Each enabled sub-plot is
 * wrapped in a CompositeChartWrapper, passed to the renderer the factory picks for its type, and
 * given the dataset holder at its own index. The resulting plots take the axis, background and
 * gridline settings from the chart UI. They are then merged into a combined plot that shares
 * either the domain or the range axis, as the chart's domain/range type says. Finally the whole
 * chart gets its title, legend and background, and the on-configure script runs.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.CompositeChart;
import com.alvator.chart2.model.CompositeChartType;
import com.alvator.chart2.model.CompositeChartUi;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Legend;
import com.alvator.chart2.model.SubPlot;
import com.alvator.chart2.model.Title;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class ComboChartRenderer
    extends Abstract2DChartRenderer {
    protected CompositeChart m_CompositeChart;

    public ComboChartRenderer(IChart chart) {
        super(chart);
        // A chart that is not a CompositeChart fails here with a ClassCastException; the category
        // check below runs only when assertions are enabled.
        m_CompositeChart = (CompositeChart)chart;
        assert(m_CompositeChart.getCategory().equals("Combo"));
    }

    /**
     * A composite chart needs one holder per sub-plot, so this single-holder overload always
     * refuses.
     */
    public JFreeChart getChart(Object dataobject, DatasetHolder dataholder) throws ChartException {
        throw new ChartException("Not to be used");
    }

    public JFreeChart getChart(Object dataobject, DatasetHolders dataholders) throws ChartException {
        Plot plot = null;
        CompositeChartType chartType = (CompositeChartType)m_CompositeChart.getChartType();
        assert chartType != null;
        CompositeChartUi chartUi = chartType.getCompositeChartUi();

        // A type ending in "CategoryPlot" takes the category path and one ending in "XYPlot" takes
        // the XY path; any other type throws.
        if (m_CompositeChart.getType().endsWith("CategoryPlot")) {
            IElxCategoryPlot categoryPlot = (IElxCategoryPlot)getCategoryPlot(dataobject, dataholders);
            if (categoryPlot != null) {
                // The key and value axis settings are applied again, this time to the combined
                // plot's own axes, after each sub-plot already received them while it was built.
                setDomainAxis(categoryPlot, chartUi.getKeyAxis());
                setRangeAxis(categoryPlot, chartUi.getValueAxis());
                plot = (Plot)categoryPlot;
            }

        } else if (m_CompositeChart.getType().endsWith("XYPlot")) {
            XYPlot xyPlot = (XYPlot)getXYPlot(dataobject, dataholders);
            if (xyPlot != null) {
                setDomainAxis(xyPlot, chartUi.getKeyAxis());
                setRangeAxis(xyPlot, chartUi.getValueAxis());
                plot = (Plot)xyPlot;
            }
        } else {
            throw new ChartException("Chart Type not supported: " + m_CompositeChart.getType());
        }
        JFreeChart chart = null;

        // Only the category path can leave plot null, when the chart has no sub-plots, since the
        // XY path throws instead; an empty CategoryPlot lets the title, legend and script steps
        // below still run.
        if (plot == null) {
            plot = new CategoryPlot();
            chart = new JFreeChart(plot);
        } else {
            chart = new JFreeChart(plot);
        }

        Title title = chartType.getTitle();
        Legend legend = chartType.getLegend();

        setTitle(chart, title, dataholders.getTitle());
        setLegend(chart, legend, dataholders.getLegend());

        chart.setBackgroundPaint(m_Chart.getBackgroundColor());

        // The script runs last so it sees the chart with every setting above already in place.
        processScript(dataobject, chart, m_Chart.getOnConfigure());

        return chart;
    }

    /**
     * Returns null when the chart defines no sub-plots. Otherwise it returns a combined category
     * plot that holds every enabled sub-plot in definition order, and it throws when the
     * domain/range type is neither "Domain" nor "Range".
     */
    private CategoryPlot getCategoryPlot(Object dataobject, DatasetHolders dataholders) throws ChartException {
        int size = m_CompositeChart.getSubPlotCount();
        if (size < 1) return null;

        ArrayList<CatePlotInfo> plotList = new ArrayList<CatePlotInfo>();
        CompositeChartType chartType = (CompositeChartType)m_CompositeChart.getChartType();
        String type = m_CompositeChart.getDomainRangeType();
        CompositeChartUi chartUi = chartType.getCompositeChartUi();
        for (int i = 0; i<size; i++) {
            SubPlot subPlot = m_CompositeChart.getSubPlot(i);
            // A disabled sub-plot is skipped but i still advances, so holder i always belongs to
            // sub-plot i; the holders must line up with all sub-plots, including the disabled
            // ones.
            if (!subPlot.isEnabled()) continue;
            CompositeChartWrapper chart = new CompositeChartWrapper(m_CompositeChart, subPlot);
            // Every enabled sub-plot type must resolve to a CategoryRenderer, or this cast fails.
            CategoryRenderer renderer = (CategoryRenderer)ChartRenderFactory.getRenderer(chart);
            ElxCategoryPlot plot = renderer.getPlot(dataobject, dataholders.getDataholder(i));
            setDomainAxis(plot, chartUi.getKeyAxis());
            setRangeAxis(plot, chartUi.getValueAxis());
            // intValue drops any fraction of the weight, so weights 1.5 and 2.5 become 1 and 2,
            // and the two plots then share space one third to two thirds.
            plotList.add(new CatePlotInfo(plot, subPlot.getWeight().intValue()));

            String subPlotName = subPlot.getName();
            if (!StringUtil.isEmpty(subPlotName)) {
                // The name labels the axis each sub-plot keeps for itself: its range axis when the
                // domain is shared, and its domain axis otherwise.
                if (!"Domain".equals(type)) {
                    plot.getDomainAxis().setLabel(subPlotName);
                } else {
                    plot.getRangeAxis().setLabel(subPlotName);
                }
            }

            CategoryRenderer.setValue(m_CompositeChart, plot, chartUi);
            plot.setBackgroundPaint(StandardColor.lookup(chartUi.getPlotBackground(), (Color)null));
            plot.setDomainGridlinesVisible(chartUi.isDomainGridlinesVisible());
            plot.setRangeGridlinesVisible(chartUi.isRangeGridlinesVisible());
        }

        CategoryPlot plot = null;
        if ("Domain".equals(type)) {
            plot = getCategoryDomainSubPlots(plotList);
        } else if ("Range".equals(type)) {
            plot = getCategoryRangeSubPlots(plotList);
        } else {
            throw new ChartException("No valid Category range or domain axis type set!");
        }
        // The combined plot gets fresh default axes here; getChart then applies the chart UI axis
        // settings to them.
        plot.setRangeAxis(new NumberAxis());
        plot.setDomainAxis(new CategoryAxis());
        return plot;
    }

    /**
     * Adds the plots in list order with their weights. The gap is set only when it is present and
     * not negative; otherwise the plot keeps its default gap.
     */
    private CombinedDomainCategoryPlot getCategoryDomainSubPlots(ArrayList<CatePlotInfo> plotList) {
        CombinedDomainCategoryPlot combinedPlot = new ElxCombinedDomainCategoryPlot();
        Double gap = m_CompositeChart.getSubPlotGap();
        if ((gap != null) && (gap >= 0)) {
            combinedPlot.setGap(gap);
        }

        for (CatePlotInfo info : plotList) {
            combinedPlot.add(info.m_Plot, info.m_Weight);
        }
        return combinedPlot;
    }

    /**
     * Mirrors the domain version, but the sub-plots share one value axis instead.
     */
    private CombinedRangeCategoryPlot getCategoryRangeSubPlots(ArrayList<CatePlotInfo> plotList) {
        CombinedRangeCategoryPlot combinedPlot = new ElxCombinedRangeCategoryPlot();
        Double gap = m_CompositeChart.getSubPlotGap();
        if ((gap != null) && (gap >= 0)) {
            combinedPlot.setGap(gap);
        }

        for (CatePlotInfo info : plotList) {
            combinedPlot.add(info.m_Plot, info.m_Weight);
        }
        return combinedPlot;
    }

    /**
     * Unlike the category path, an empty sub-plot list is an error here rather than a null result.
     */
    private Plot getXYPlot(Object dataobject, DatasetHolders dataholders) throws ChartException {
        int size = m_CompositeChart.getSubPlotCount();
        if (size < 1) throw new ChartException("Need more than one chart definition.");

        ArrayList<XYPlotInfo> plotList = new ArrayList<XYPlotInfo>();
        CompositeChartType chartType = (CompositeChartType)m_CompositeChart.getChartType();
        CompositeChartUi chartUi = chartType.getCompositeChartUi();
        String type = m_CompositeChart.getDomainRangeType();
        // After the loop these hold the axes of the last enabled sub-plot, which become the shared
        // axes of the combined plot; with no enabled sub-plot they stay null.
        ValueAxis domainAxis = null;
        ValueAxis rangeAxis = null;

        for (int i = 0; i<size; i++) {
            SubPlot subPlot = m_CompositeChart.getSubPlot(i);
            if (!subPlot.isEnabled()) continue;

            CompositeChartWrapper chart = new CompositeChartWrapper(m_CompositeChart, subPlot);
            // Every enabled sub-plot type must resolve to an XYRenderer, or this cast fails.
            XYRenderer renderer = (XYRenderer)ChartRenderFactory.getRenderer(chart);
            XYPlot plot = renderer.getPlot(dataobject, dataholders.getDataholder(i));
            super.setDomainAxis(plot, chartUi.getKeyAxis());
            super.setRangeAxis(plot, chartUi.getValueAxis());

            String subPlotName = subPlot.getName();
            if (!StringUtil.isEmpty(subPlotName)) {
                if (!"Domain".equals(type)) {
                    plot.getDomainAxis().setLabel(subPlotName);
                } else {
                    plot.getRangeAxis().setLabel(subPlotName);
                }
            }

            plot.setBackgroundPaint(StandardColor.lookup(chartUi.getPlotBackground(), (Color)null));
            domainAxis = plot.getDomainAxis();
            rangeAxis = plot.getRangeAxis();
            plotList.add(new XYPlotInfo(plot, subPlot.getWeight().intValue()));
            XYRenderer.setValue(renderer, m_CompositeChart, plot,
                chartUi.getValue(), chartUi.getPositivePosition(), chartUi.getNegativePosition());

            plot.setDomainGridlinesVisible(chartUi.isDomainGridlinesVisible());
            plot.setRangeGridlinesVisible(chartUi.isRangeGridlinesVisible());
        }

        XYPlot plot = null;
        // With a shared domain, the combined plot is built around the last sub-plot's domain axis
        // and takes that sub-plot's range axis as its own. The "Range" branch mirrors this with
        // the range axis.
        if ("Domain".equals(m_CompositeChart.getDomainRangeType())) {
            plot = getXYDomainSubPlots(plotList, domainAxis);
            plot.setRangeAxis(rangeAxis);
        } else if ("Range".equals(m_CompositeChart.getDomainRangeType())) {
            plot = getXYRangeSubPlots(plotList, rangeAxis);
            plot.setDomainAxis(domainAxis);
        } else {
            throw new ChartException("No valid XY range or domain axis type set!");
        }

        return plot;
    }

    /**
     * Makes the given axis the single domain axis of a combined XY plot and adds the sub-plots in
     * list order, using the same gap rule as the category versions.
     */
    private XYPlot getXYDomainSubPlots(ArrayList<XYPlotInfo> plotList, ValueAxis axis) {
        CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(axis);
        Double gap = m_CompositeChart.getSubPlotGap();
        if ((gap != null) && (gap >= 0)) {
            combinedPlot.setGap(gap);
        }

        for (XYPlotInfo info : plotList) {
            combinedPlot.add(info.m_Plot, info.m_Weight);
        }
        return combinedPlot;
    }

    private XYPlot getXYRangeSubPlots(ArrayList<XYPlotInfo> plotList, ValueAxis axis) {
        CombinedRangeXYPlot combinedPlot = new CombinedRangeXYPlot(axis);
        Double gap = m_CompositeChart.getSubPlotGap();
        if ((gap != null) && (gap >= 0)) {
            combinedPlot.setGap(gap);
        }

        for (XYPlotInfo info : plotList) {
            combinedPlot.add(info.m_Plot, info.m_Weight);
        }
        return combinedPlot;
    }

    /**
     * Pairs a built sub-plot with its integer weight until all sub-plots are ready to be added to
     * the combined plot.
     */
    static class CatePlotInfo {
        public ElxCategoryPlot m_Plot;
        public int m_Weight;

        public CatePlotInfo(ElxCategoryPlot plot, int weight) {
            m_Plot = plot;
            m_Weight = weight;
        }
    }

    static class XYPlotInfo {
        public XYPlot m_Plot;
        public int m_Weight;

        public XYPlotInfo(XYPlot plot, int weight) {
            m_Plot = plot;
            m_Weight = weight;
        }
    }

    /**
     * Combined plot with a shared category axis whose numeric category labels are rewritten
     * through a number format.
     */
    static class ElxCombinedDomainCategoryPlot
        extends CombinedDomainCategoryPlot
        implements IElxCategoryPlot {
        private com.alvator.chart2.model.Format m_Format;
        private Locale m_Locale;

        public ElxCombinedDomainCategoryPlot() {
            super();
        }

        public void setCategoryFormat(com.alvator.chart2.model.Format format, Locale locale) {
            m_Format = format;
            m_Locale = locale;
        }

        public List<?> getCategoriesForAxis(CategoryAxis axis) {
            List<?> list = super.getCategoriesForAxis(axis);
            // setCategoryFormat must run before the axis asks for categories, because m_Format is
            // read without a null check; a format type of "None" leaves the labels unchanged.
            boolean format = !"None".equals(m_Format.getType());
            if (format) {
                NumberFormat nf = Formatter.buildNumberFormatter(m_Format, m_Locale);
                int size = list.size();
                for (int i = 0; i<size; i++) {
                    Object obj = list.get(i);
                    // Only Number categories are replaced by their formatted string, in place in
                    // the list that super returned; other categories keep their value.
                    if (obj instanceof Number) {
                        ((List)list).set(i, nf.format((Number)obj));
                    }
                }
            }
            return list;
        }
    }

    static class ElxCombinedRangeCategoryPlot
        extends CombinedRangeCategoryPlot
        implements IElxCategoryPlot {
        private com.alvator.chart2.model.Format m_Format;
        private Locale m_Locale;

        public ElxCombinedRangeCategoryPlot() {
            super();
        }

        public void setCategoryFormat(com.alvator.chart2.model.Format format, Locale locale) {
            m_Format = format;
            m_Locale = locale;
        }

        public List<?> getCategoriesForAxis(CategoryAxis axis) {
            List<?> list = super.getCategoriesForAxis(axis);
            boolean format = !"None".equals(m_Format.getType());
            if (format) {
                NumberFormat nf = Formatter.buildNumberFormatter(m_Format, m_Locale);
                int size = list.size();
                for (int i = 0; i<size; i++) {
                    Object obj = list.get(i);
                    if (obj instanceof Number) {
                        ((List)list).set(i, nf.format((Number)obj));
                    }
                }
            }
            return list;
        }
    }
}
