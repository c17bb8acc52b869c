/*
 * Builds JFreeChart objects for charts whose data has three values per point, and chooses between
 * a bubble chart and an XY heat map by the prefix of the chart's type string. getChart hands off
 * to getBubbleChart or getHeatMapXYChart. Both cast the holder's dataset to XYZDataset, build
 * number axes that don't force zero into their range, and wrap the renderer in an XYPlot. They
 * then apply the title, background and axis settings from the type's UI object, and run the
 * chart's configure script. The heat map path also builds a colour scale legend. getLabelGenerator
 * supplies bubble item labels to the label code this class inherits.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.custom.XYBubbleRenderer;
import com.alvator.chart2.model.BubbleType;
import com.alvator.chart2.model.BubbleUi;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.HeatMapLookupItem;
import com.alvator.chart2.model.HeatMapXYType;
import com.alvator.chart2.model.HeatMapXYUi;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Position;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class XYZRenderer extends XYRenderer
{
    public static ElxLoggerJ m_Log =  ElxLoggerJ.getLogger(XYZRenderer.class);
    
    public XYZRenderer(IChart chart)
    {
        super(chart);
    }

    /**
     * Rendering XYChart in JFreeChart
     *
     * @param context
     * @return chart
     * @throws ChartException
     */
    public JFreeChart getChart(Object context, DatasetHolder holder ) throws ChartException
    {
        String chartType = m_Chart.getType();
        JFreeChart chart = null;

        // Matching is by prefix, so any type name starting with Bubble or HeatMapXY is accepted;
        // any other type leaves chart null, and null is returned.
        if (chartType.startsWith("Bubble"))
        {
            chart = getBubbleChart(context, holder);
        }
        else if (chartType.startsWith("HeatMapXY"))
        {
            chart = getHeatMapXYChart(context, holder);
        }
        return chart;
    }

    protected JFreeChart getHeatMapXYChart(Object context, DatasetHolder holder) throws ChartException
    {
        // The cast throws ClassCastException if the holder carries a dataset that is not an
        // XYZDataset.
        XYZDataset dataset = (XYZDataset) holder.getDataset();
        
        NumberAxis yAxis = new NumberAxis();
        NumberAxis xAxis = new NumberAxis();
        // Without this the auto range would stretch down to zero, which squeezes data lying far
        // from it, for example x values from 1000 to 1010.
        yAxis.setAutoRangeIncludesZero(false);
        xAxis.setAutoRangeIncludesZero(false);
        
        Chart chart = (Chart) m_Chart;
        Color bkg = m_Chart.getBackgroundColor();
        HeatMapXYType chartType = (HeatMapXYType) chart.getChartType();
        HeatMapXYUi heatUi = ((HeatMapXYType) chart.getChartType()).getHeatMapXYUi();
        double lowerBound, upperBound;

        XYBlockRenderer renderer = new XYBlockRenderer();
        String mapType = chartType.getPaintScale();
        PaintScale map = null;
        lowerBound = chartType.getLowerBound();
        upperBound = chartType.getUpperBound();

        // Reversed bounds give up on the whole chart by returning null rather than throwing; equal
        // bounds pass this check and reach the zero-width cases below.
        if (lowerBound > upperBound)
        {
            m_Log.error("lower bound value, " + lowerBound
                    + ", is higher than upper bound, " + upperBound);
            return null;
        }
        
        // White is passed as the fallback colour; the lookup branch uses this colour as the
        // scale's default paint and as the fallback for each item's own paint name.
        Color paint = StandardColor.lookup(chartType.getDefaultPaint(), Color.WHITE);
        
        String scaleLegendLabel = heatUi.getScaleLegendLabel();
        PaintScaleLegend psl = null;
          
        // Use label-paint maps
        if ("lookup-paintscale".equals(mapType))
        {
            LookupPaintScale  lookupMap = null;
            // Only equal bounds can reach here, since reversed bounds already returned; a
            // zero-width range uses the scale's own default bounds instead.
            if (lowerBound >= upperBound)
            {
                lookupMap = new  LookupPaintScale();
            }
            else
            {
                lookupMap = new  LookupPaintScale(lowerBound, upperBound, paint);
            }
            
            map = lookupMap;
            
            List<HeatMapLookupItem> lookupItemList = chartType.getHeatMapLookupItemList();
            
            // Slot 0 holds a placeholder dash and each lookup item fills the next slot, so three
            // items give ["-", name1, name2, name3] and the SymbolAxis shows those names at axis
            // positions 0 to 3.
            int markerCount = lookupItemList.size()+1;
            String tickMarks[] = new String[markerCount];
            tickMarks[0] = "-";
            
            int index = 1;
            
            for (HeatMapLookupItem lookupItem : lookupItemList)
            {
                double value = lookupItem.getValue();
                Color p = StandardColor.lookup(lookupItem.getPaint(), paint);
                tickMarks[index] = lookupItem.getName();
                // The tick name is placed at position index while the colour step starts at the
                // item's own value, so names and colours line up only where the values match those
                // positions.
                lookupMap.add(value, p);
                index++;
            }

            SymbolAxis axis = new SymbolAxis(null, tickMarks);
            axis.setGridBandsVisible(false);

            // A value axis rejects a range whose length is not positive, so equal bounds end up in
            // this catch and are rethrown as ChartException.
            try
            {
                axis.setRange(lowerBound, upperBound);
            } catch (IllegalArgumentException ex)
            {
                throw new ChartException(ex.getMessage(),ex);
            }

            axis.setPlot(new PiePlot());

            psl = new PaintScaleLegend(map, axis);
        }
        else //use the default map
        {
            // Same zero-width rule as the lookup branch: equal bounds use GrayPaintScale's default
            // range.
            if (lowerBound >= upperBound)
            {
                map = new GrayPaintScale();
            }
            else
            {
                map = new GrayPaintScale(lowerBound, upperBound);
            }
            
            NumberAxis axis = new NumberAxis();
            axis.setAxisLinePaint(Color.BLACK);
            axis.setTickMarkPaint(Color.BLACK);
            psl = new PaintScaleLegend(map, axis);
        }

        renderer.setPaintScale(map);
        // With a bottom-left anchor, each block starts at its data point's x and y and extends up
        // and to the right by the block size.
        renderer.setBlockAnchor(RectangleAnchor.BOTTOM_LEFT);

        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);

        plot.setRangeGridlinesVisible(true);
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setBackgroundPaint(StandardColor.lookup(heatUi.getPlotBackground(), (Color) null));
        
        // create the chart with default legend
        JFreeChart jchart = new JFreeChart(plot);

        // psl is built in both branches above, so it is set whenever this legend is shown.
        if (heatUi.isScaleLegendVisible())
        {
            RectangleEdge legendPosition = getPosition(heatUi.getScaleLegendPosition());
            
            //paint map legend
            psl.setMargin(new RectangleInsets(5, 10, 5, 10));
            psl.setPosition(getPosition(heatUi.getScaleLegendPosition()));
            psl.setBackgroundPaint(bkg);
            jchart.addSubtitle(psl);
            
            // label for the paint map legend
            if (StringUtil.notEmpty(scaleLegendLabel))
            {
                TextTitle legendTitle = new TextTitle(scaleLegendLabel);
                legendTitle.setPosition(legendPosition);
                legendTitle.setFont(new java.awt.Font("Sanserif", java.awt.Font.PLAIN, 11));
                jchart.addSubtitle(legendTitle);
                legendTitle.setBackgroundPaint(bkg);
            }
        }
        setTitle(jchart, chartType.getTitle(), holder.getTitle());

        jchart.setBackgroundPaint(m_Chart.getBackgroundColor());
        
        setRangeAxis(plot, heatUi.getYAxis());
        setDomainAxis(plot, heatUi.getXAxis());
        // The script runs before the default legend is removed and before the gridline flags are
        // applied, so those steps override anything the script sets for them; the range gridline
        // flag here also replaces the earlier fixed true.
        processScript(context, jchart, m_Chart.getOnConfigure());
        jchart.removeLegend();
        plot.setDomainGridlinesVisible(heatUi.isDomainGridlinesVisible());
        plot.setRangeGridlinesVisible(heatUi.isRangeGridlinesVisible());
        return (jchart);
    }

    /**
     * Maps a position name to a chart edge; any other value, including a different letter case,
     * gives BOTTOM, and a null name throws NullPointerException.
     */
    private RectangleEdge getPosition(String position)
    {
        if (position.equals("top"))
        {
            return RectangleEdge.TOP;
        } else if (position.equals("right"))
        {
            return RectangleEdge.RIGHT;
        } else if (position.equals("left"))
        {
            return RectangleEdge.LEFT;
        } else
        {
            return RectangleEdge.BOTTOM;
        }
    }

    /**
     * Get Bubble Chart
     *
     * @param context
     * @return bubble chart
     */
    protected JFreeChart getBubbleChart(Object context, DatasetHolder holder) throws ChartException
    {
        // Create Data Set
        XYZDataset dataset = (XYZDataset) holder.getDataset();
        
        NumberAxis yAxis = new NumberAxis();
        NumberAxis xAxis = new NumberAxis();
        yAxis.setAutoRangeIncludesZero(false);
        xAxis.setAutoRangeIncludesZero(false);

        //Create Bubble Renderer
        Chart chart    = (Chart) m_Chart;
                
        BubbleType chartType = (BubbleType) chart.getChartType();
        BubbleUi   bubbleUi   = chartType.getBubbleUi();
        XYBubbleRenderer renderer;
        
        // The scale type stays 0 unless the axis scale name equals the second or third entry of
        // BubbleType.SCALES, which give 1 and 2; the number goes straight to XYBubbleRenderer.
        int scaleType = 0;
        String strScaleType = bubbleUi.getAxisScale();
        if (strScaleType.equals(BubbleType.SCALES[1]))
            scaleType = 1;
        else if (strScaleType.equals(BubbleType.SCALES[2]))
            scaleType = 2;

        renderer = new XYBubbleRenderer(scaleType);
        renderer.setDiameterRatio(bubbleUi.getDiameterRatio());

        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);

        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setBackgroundPaint(StandardColor.lookup(bubbleUi.getPlotBackground(), (Color) null));

        // create the chart with default legend
        JFreeChart jchart = new JFreeChart(plot);
        ChartType commonType = chart.getChartType();
        // Unlike the heat map, the bubble chart keeps its legend, which is configured from both
        // the chart type and the holder.
        setLegend(jchart, commonType.getLegend(), holder.getLegend());
        setTitle(jchart, commonType.getTitle(), holder.getTitle());
        jchart.setBackgroundPaint(m_Chart.getBackgroundColor());

        // set the axis ranges, labels, gridlines
        setRangeAxis(plot, bubbleUi.getYAxis());
        setDomainAxis(plot, bubbleUi.getXAxis());
        plot.setDomainGridlinesVisible(bubbleUi.isDomainGridlinesVisible());
        plot.setRangeGridlinesVisible(bubbleUi.isRangeGridlinesVisible());

        // One Position object is passed for both position arguments, so both use a centred
        // position with baseline anchor and pivot.
        Position center = new Position();
        center.setPosition("Center");
        center.setAnchor("Baseline");
        center.setPivot("Baseline");

        setValue(this, m_Chart, plot, bubbleUi.getValue(), center, center);

        // The script runs last, so it sees the fully configured chart and can override any setting
        // above.
        processScript(context, jchart, m_Chart.getOnConfigure());

        return (jchart);
    }

    /**
     * Picks a date x axis for time series data and number axes otherwise, none of which force zero
     * into their range. The result is a three-element array with the x axis first and the y axis
     * second.
     */
    protected ValueAxis [] getXYZAxis(XYDataset dataset)
    {
        ValueAxis xAxis = null;
        ValueAxis yAxis = null;
        ValueAxis zAxis = null;

        if (dataset instanceof TimeSeriesCollection)
        {
            xAxis = new DateAxis();                      // time value
            yAxis = new NumberAxis();                    // numeric value
            zAxis = new NumberAxis();                    // numeric value
            ((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
            ((NumberAxis) zAxis).setAutoRangeIncludesZero(false);
        }
        else
        {
            xAxis = new NumberAxis();
            ((NumberAxis) xAxis).setAutoRangeIncludesZero(false);
            yAxis = new NumberAxis();
            ((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
            zAxis = new NumberAxis();
            ((NumberAxis) zAxis).setAutoRangeIncludesZero(false);
        }

        ValueAxis[] axes = new ValueAxis[3];
        
        axes[0] = xAxis;
        axes[1] = yAxis;
        axes[2] = yAxis;
        
        return axes;
    }
    
    protected AbstractXYItemLabelGenerator getLabelGenerator(String name, NumberFormat format)
    {
         if (name.startsWith("Bubble"))
         {
             if (format != null)
             {
                 // In this generator {3} is the z value, and the same NumberFormat formats x, y
                 // and z; with no format, the generator's defaults apply.
                 return new BubbleXYItemLabelGenerator("{3}", format, format, format);
             }
             else
             {
                 return new BubbleXYItemLabelGenerator();
             }
         }
         else return super.getLabelGenerator(name, format);
    }
}
