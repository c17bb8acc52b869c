/*
 * Scales bubble diameters by wrapping the dataset at draw time in a view whose z values are
 * multiplied by a ratio. X, y, series keys, listeners and groups are all delegated to the
 * underlying dataset, and the inherited drawItem does the actual drawing.
 */
package com.alvator.chart2.custom;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * JFreeChart's bubble renderer with a diameter ratio: every bubble's z value (its diameter in
 * axis units) is multiplied by the ratio before it is drawn.
 */
public class XYBubbleRenderer extends org.jfree.chart.renderer.xy.XYBubbleRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * @param scaleType 0 scales bubbles on both axes, 1 on the domain axis, 2 on the range axis
     */
    public XYBubbleRenderer(int scaleType) {
        // The scale type is passed unchanged to JFreeChart's renderer.
        super(scaleType);
    }

    public double getDiameterRatio() {
        return m_DiameterRatio;
    }

    public void setDiameterRatio(double ratio) {
        m_DiameterRatio = ratio;
        // Firing a change event makes listeners redraw the chart with the new ratio.
        fireChangeEvent();
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
                         XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series,
                         int item, CrosshairState crosshairState, int pass) {
        // A ratio of 1.0 skips the wrapper, and datasets without z values are left as they are. A
        // new view is built on each call. For example, z = 4 with ratio 0.5 is drawn as a bubble 2
        // axis units across.
        if (m_DiameterRatio != 1.0 && dataset instanceof XYZDataset) {
            dataset = new ScaledZ((XYZDataset) dataset, m_DiameterRatio);
        }
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item,
                       crosshairState, pass);
    }

    /**
     * The default of 1.0 leaves every bubble at its dataset size.
     */
    private double m_DiameterRatio = 1.0;

    /**
     * A view of a dataset with z multiplied by a ratio.
     */
    private static class ScaledZ implements XYZDataset {

        ScaledZ(XYZDataset dataset, double ratio) {
            m_Dataset = dataset;
            m_Ratio = ratio;
        }

        public Number getZ(int series, int item) {
            Number z = m_Dataset.getZ(series, item);
            // A null z stays null, so the parent renderer still treats the value as missing.
            return (z == null) ? null : Double.valueOf(z.doubleValue() * m_Ratio);
        }

        public double getZValue(int series, int item) {
            // Here the primitive value is multiplied directly, so a NaN z stays NaN.
            return m_Dataset.getZValue(series, item) * m_Ratio;
        }

        public DomainOrder getDomainOrder() { return m_Dataset.getDomainOrder(); }
        public int getItemCount(int series) { return m_Dataset.getItemCount(series); }
        public Number getX(int series, int item) { return m_Dataset.getX(series, item); }
        public double getXValue(int series, int item) { return m_Dataset.getXValue(series, item); }
        public Number getY(int series, int item) { return m_Dataset.getY(series, item); }
        public double getYValue(int series, int item) { return m_Dataset.getYValue(series, item); }
        public int getSeriesCount() { return m_Dataset.getSeriesCount(); }
        @SuppressWarnings("rawtypes")
        public Comparable getSeriesKey(int series) { return m_Dataset.getSeriesKey(series); }
        @SuppressWarnings("rawtypes")
        public int indexOf(Comparable seriesKey) { return m_Dataset.indexOf(seriesKey); }
        /**
         * Listeners are attached to the underlying dataset, so any change events come from that
         * dataset rather than from the view.
         */
        public void addChangeListener(DatasetChangeListener listener) { m_Dataset.addChangeListener(listener); }
        public void removeChangeListener(DatasetChangeListener listener) { m_Dataset.removeChangeListener(listener); }
        public DatasetGroup getGroup() { return m_Dataset.getGroup(); }
        public void setGroup(DatasetGroup group) { m_Dataset.setGroup(group); }

        private final XYZDataset m_Dataset;
        private final double m_Ratio;
    }
}
