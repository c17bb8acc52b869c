/*
 * Builds a dial meter chart from a ValueDataset and the MeterType's MeterUi. getMeter creates the
 * plot, with units, colours, the dial shape picked by the chart's type string, the overall range
 * and one coloured band for each configured interval. getChart then adds background, legend and
 * title, and runs the onConfigure script last. MyMeterPlot replaces the tick drawing with evenly
 * spaced ticks whose count can be set.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.MeterInterval;
import com.alvator.chart2.model.MeterType;
import com.alvator.chart2.model.MeterUi;
import com.alvator.ui.StandardColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.general.ValueDataset;

public class MeterRenderer extends AbstractChartRenderer {
    private MeterType m_MeterType;

    public MeterRenderer(IChart chart) {
        super(chart);
        m_MeterType = (MeterType) chart.getChartType();
    }

    public JFreeChart getChart(Object parent, DatasetHolder dataHolder)
            throws ChartException {
        MeterUi tu = m_MeterType.getMeterUi();
        // The holder's dataset must be a ValueDataset for this cast.
        JFreeChart chart = getMeter((ValueDataset) dataHolder.getDataset(), tu);
        chart.setBackgroundPaint(m_Chart.getBackgroundColor());
        setLegend(chart, m_MeterType.getLegend(), dataHolder.getLegend());
        setTitle(chart, m_MeterType.getTitle(), dataHolder.getTitle());
        processScript(parent, chart, m_Chart.getOnConfigure());

        return chart;
    }

    /**
     * Type strings other than the three meter names leave MeterPlot's own default dial shape in
     * place.
     */
    private JFreeChart getMeter(ValueDataset ds, MeterUi tu) {
        String type = m_Chart.getType();
        MeterPlot plot = new MyMeterPlot(ds);

        String unit = tu.getUnit();
        // A missing unit becomes empty text.
        if (unit == null)
            unit = "";
        plot.setUnits(unit);

        plot.setValuePaint(StandardColor.lookup(tu.getValueColor()));
        plot.setNeedlePaint(StandardColor.lookup(tu.getNeedleColor()));
        plot.setDialBackgroundPaint(StandardColor.lookup(tu.getPlotBackground()));

        if (type.equals("Meter-Pie-Ending")) {
            plot.setDialShape(DialShape.PIE);
        } else if (type.equals("Meter-Full-Circle")) {
            plot.setDialShape(DialShape.CIRCLE);
        } else if (type.equals("Meter-Half-Chord")) {
            plot.setDialShape(DialShape.CHORD);
        }

        // JFreeChart's Range throws IllegalArgumentException when min exceeds max. The catch logs
        // it, skips the intervals not yet added, and still returns a chart.
        try {
            plot.setRange(new Range(tu.getRangeMin(), tu.getRangeMax()));

            Iterator it = tu.getIntervalIterator();
            while (it.hasNext()) {

                MeterInterval miUi = (MeterInterval) it.next();

                // Create named interval
                Range range = new Range(miUi.getMin(), miUi.getMax());
                Color fillColor = miUi.getFillColor();
                Color lineColor = StandardColor.TRANSPARENT;
                BasicStroke lineStroke = null;
                // Stored widths are twentieths of a point, so 10 gives a 0.5 stroke. A width of 0
                // or less gives no stroke and a transparent outline.
                int lineWidth = miUi.getLineWidth();
                if (lineWidth > 0) {
                    lineStroke = new BasicStroke((float) lineWidth / 20);
                    lineColor = miUi.getLineColor();
                }

                plot.addInterval(new org.jfree.chart.plot.MeterInterval(
                        miUi.getName(), range, lineColor, lineStroke, fillColor));
            }
        } catch (RuntimeException rex) {
            m_Log.error("Range Error: " + rex.toString(), rex);
        }

        // Built with no title and no legend; getChart then applies the model's legend and title
        // settings.
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        chart.setBackgroundPaint(m_Chart.getBackgroundColor());
        return chart;
    }

    /**
     * Draws tick marks from their index and the tick count.
     */
    protected static class MyMeterPlot extends MeterPlot {
        public MyMeterPlot(ValueDataset ds) {
            super(ds);
        }

        protected void drawTicks(Graphics2D g2, Rectangle2D plotArea,
                                 double minValue, double maxValue) {
            // A count of zero or less turns ticks off.
            if (m_NumberOfTicks <= 0) {
                return;
            }

            double range = maxValue - minValue;
            // an empty range gives a zero step, which would never advance
            if (!(range > 0)) {
                return;
            }
            // For example, 0 to 100 with 20 ticks gives a step of 5 and draws 21 ticks: 0, 5, ...,
            // 100.
            double delta = range / (double) m_NumberOfTicks;
            // Each tick is placed from its index, so no error builds up and the last lands at maxValue.
            for (int k = 0; k <= m_NumberOfTicks; k++) {
                drawTick(g2, plotArea, minValue + k * delta);
            }
        }

        /**
         * No check is made on n; a value of 0 or less hides all ticks.
         */
        public void setNumberOfTicks(int n) {
            m_NumberOfTicks = n;
        }

        public int getNumberOfTicks() {
            return m_NumberOfTicks;
        }

        /**
         * Twenty tick intervals by default, which draws 21 tick marks.
         */
        private int m_NumberOfTicks = 20;
    }

    /**
     * A class of <code>ElxLogger</code> for logging <code>MeterRenderer</code>
     */
    public static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MeterRenderer.class);

}
