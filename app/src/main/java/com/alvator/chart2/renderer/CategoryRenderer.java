/*
 * Builds JFreeChart category charts (column, bar, area, line and waterfall) from an IChart whose
 * chart type is a CategoryType. getChart asks getPlot for a plot, then adds legend, title and
 * background, and last of all runs the chart's onConfigure script. getPlot picks a builder from
 * the prefix of the chart type string. Each builder creates the renderer and axes and wraps them
 * in an ElxCategoryPlot; all builders except the waterfall one also add interval markers. getPlot
 * then applies plot background, axes, gridlines and value labels from the CategoryUi, so when
 * value labels are visible their positions replace the ones the builders set. The
 * percentage-stacked variants rewrite the dataset's values into column percentages before
 * plotting.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.custom.CylinderRenderer;
import com.alvator.chart2.data.ElxCategoryDataset;
import com.alvator.chart2.model.Axis;
import com.alvator.chart2.model.CategoryType;
import com.alvator.chart2.model.CategoryUi;
import com.alvator.chart2.model.Font;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.IntervalMarker;
import com.alvator.chart2.model.Label;
import com.alvator.chart2.model.Legend;
import com.alvator.chart2.model.Painter;
import com.alvator.chart2.model.Position;
import com.alvator.chart2.model.Value;
import com.alvator.ui.StandardColor;
import com.alvator.ui.StandardPaint;

import java.awt.Color;
import java.awt.Paint;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;

public class CategoryRenderer extends Abstract2DChartRenderer {

    /**
     * Read once from the legend's custom-paint flag. It switches bar charts to a
     * StandardBarPainter and lets the waterfall builder take its four bar paints from the legend
     * painters.
     */
    protected  boolean m_CustomedPaint;
    /**
     * The chart's type model, cast once in the constructor. It supplies the legend, title, UI
     * settings and interval markers used by every builder.
     */
    protected  CategoryType m_CategoryType;

    public CategoryRenderer(IChart chart) {
        super(chart);
        // The cast throws ClassCastException unless the chart's type object is a CategoryType, so
        // this renderer must only be created for category charts.
        m_CategoryType = (CategoryType) chart.getChartType();
        m_CustomedPaint = m_CategoryType.getLegend().isCustomPaint();
    }

    @Override
    public JFreeChart getChart(Object parent,DatasetHolder datasetHolder) throws ChartException {

        // The plot is fully configured before the JFreeChart wraps it, including axes, markers and
        // value labels.
        ElxCategoryPlot plot = getPlot(parent,datasetHolder);
        JFreeChart chart = new JFreeChart(plot);
        setLegend(chart,m_CategoryType.getLegend(),datasetHolder.getLegend());
        setTitle(chart,m_CategoryType.getTitle(),datasetHolder.getTitle());
        chart.setBackgroundPaint(m_Chart.getBackgroundColor());
        // The script runs after legend, title and background are applied, so anything it changes
        // there is not overwritten by this method.
        processScript(parent,chart,m_Chart.getOnConfigure());
        return chart;
    }

    public ElxCategoryPlot getPlot(Object parent,DatasetHolder dataContext) throws ChartException {

        ElxCategoryPlot plot;
        String type = m_Chart.getType();
        CategoryUi ui = m_CategoryType.getCategoryUi();

        // Prefixes are tested in this order, so a name such as "Column-3D" or "Column-Cylinder"
        // takes this first branch and also gets the sub-category axis. Only names without
        // "Stacked" get it.
        if (type.startsWith("Column"))
        {
            plot = getColumn(type,(CategoryDataset)dataContext.getDataset(),m_CustomedPaint);
            if (type.indexOf("Stacked") < 0)
                setSubCategory(plot,dataContext, ui.getKeyAxis());

        } else
        if (type.startsWith("3DColumn"))
        {
            // getColumn accepts only the exact names it lists ("Column", "Column-3D",
            // "Column-Cylinder", "Column-Stacked", "Column-Stacked-Percentage") and throws
            // ChartException for any other string.
            plot = getColumn(type,(CategoryDataset)dataContext.getDataset(),m_CustomedPaint);
        } else
        if (type.startsWith("Bar"))
        {
            plot = getBar(type,(CategoryDataset)dataContext.getDataset(),m_CustomedPaint);
            if (type.indexOf("Stacked") < 0)
                setSubCategory(plot,dataContext, ui.getKeyAxis());

        } else
        if (type.startsWith("Area"))
        {
            plot = getArea(type,(CategoryDataset) dataContext.getDataset());
        } else
        if (type.startsWith("3DArea"))
        {
            plot = getArea(type,(CategoryDataset)dataContext.getDataset());
        } else
        if (type.startsWith("Line"))
        {
            plot = getLine(type,(CategoryDataset)dataContext.getDataset());
        } else
        if (type.startsWith("3DLine"))
        {
            plot = getLine(type,(CategoryDataset)dataContext.getDataset());
        } else
        if (type.startsWith("Waterfall"))
        {
            // Only the waterfall builder gets the legend, because it reads up to four painters
            // from it to colour the bars.
            plot = getWaterfall(type,(CategoryDataset)dataContext.getDataset(),m_CustomedPaint,m_CategoryType.getLegend());
        } else
            throw new ChartException("No such chart type, "  + type);

        // StandardColor.lookup gets a null default here, so a missing or unknown plot background
        // name passes null as the paint.
        plot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(),(Color)null));
        setRangeAxis(plot,ui.getValueAxis());
        // This runs after setSubCategory, so the key-axis settings are applied to whatever domain
        // axis the plot holds at this point.
        setDomainAxis(plot,ui.getKeyAxis());
        plot.setDomainGridlinesVisible(ui.isDomainGridlinesVisible());
        plot.setRangeGridlinesVisible(ui.isRangeGridlinesVisible());
        // Value labels are configured last. When they are visible, the positions set here replace
        // the default label positions chosen by getColumn and getBar.
        setValue(m_Chart,plot,ui);
        return plot;
    }


    /**
     * Replaces the domain axis with a sub-category axis built from the group values, if any.
     */
    public  void setSubCategory(ElxCategoryPlot plot,DatasetHolder dataContext,Axis axis)
    {
        Map map = dataContext.getGroupValues();
        // A null or empty group map leaves the builder's domain axis in place.
        if (map == null || map.size() < 1) return;
        SubCategoryAxis sca = new SubCategoryAxis("");
        // Sub-category labels follow the map's iteration order, and each label is the value's
        // toString().
        Iterator iterator = map.values().iterator();
        while (iterator.hasNext()) {
            sca.addSubCategory(iterator.next().toString());
        }
        // The sub-label font is changed only when the key axis tick font names a family. Its
        // colour falls back to black when the colour name does not resolve.
        Font font = axis.getTick().getFont();
        if (font != null && font.getFontFamily() != null) {
            sca.setSubLabelFont(font.getAWTFont());
            sca.setSubLabelPaint(StandardColor.lookup(font.getFontColor(),Color.BLACK));
        }
        plot.setDomainAxis(sca);
    }


    public  void setIntervalMarker(ElxCategoryPlot plot,CategoryType type)
    {
        // Returns early when no interval markers are configured. The loop below walks the list of
        // the type argument, and every caller here passes m_CategoryType.
        if (m_CategoryType.getIntervalMarkerCount() < 1) return;
        Iterator iterator =  type.getIntervalMarkerList().iterator();
        while (iterator.hasNext()) {
            IntervalMarker ivm = (IntervalMarker) iterator.next();
            // Disabled markers are skipped and add nothing to the plot.
            if (ivm.isEnabled()) {
                // The library class is written out in full because the model's IntervalMarker
                // import uses the same simple name. The marker spans ivm's start to end in
                // range-axis data units.
                org.jfree.chart.plot.IntervalMarker im = new org.jfree.chart.plot.IntervalMarker(ivm.getStart(),ivm.getEnd());
                im.setAlpha(ivm.getAlpha());
                Label label = ivm.getLabel();
                String text = label.getText();
                // The fill paint is set whether or not the marker has label text.
                im.setPaint(StandardColor.lookup(ivm.getPaint()));
                // Anchor, label colour and font are applied only when there is text to show, so an
                // unlabelled marker skips them.
                if (!StringUtil.isEmpty(text)) {
                  im.setLabel(text);
                  setLabelAnchor(im,ivm.getLabelAnchor());
                  im.setLabelPaint(StandardColor.lookup(label.getFont().getFontColor()));
                  im.setLabelFont(ivm.getLabel().getFont().getAWTFont());
                }
                // Interval markers go on the range axis, so on a horizontal bar plot the bands run
                // across the value direction.
                plot.addRangeMarker(im);
            }
       }
    }


    private  void setLabelAnchor(Marker marker,String anchor)
    {
        // Each compass name sets both the label's anchor inside the marker and the text alignment
        // around that anchor. Any other string, including null, leaves the marker's current
        // anchors unchanged, because equals is called on the constant.
        if ("Northwest".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        } else
        if ("Northeast".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
            marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        } else
        if ("North".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.TOP);
            marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
        } else
        if ("West".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.LEFT);
            marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        } else
        if ("East".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.RIGHT);
            marker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
        } else
        if ("Southwest".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        } else
        if ("South".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.BOTTOM);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_CENTER);
        } else
        if ("Southeast".equals(anchor))
        {
            marker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        }
   }


    public static void setValue(IChart chart, ElxCategoryPlot plot, CategoryUi ui)
    {
         String type = chart.getType();
         Value value = ui.getValue();
         // No Value settings, or hidden values, means the renderer keeps whatever item label state
         // the builder gave it.
         if (value == null)
             return;
         if (!value.isVisible())
             return;
         // The method is static and works on the renderer already attached to the plot, so the
         // plot must have its renderer before this is called.
         CategoryItemRenderer renderer = plot.getRenderer();
         Format format = (Format) value.getFormat();
         NumberFormat numberFormat;
         StandardCategoryItemLabelGenerator generator = null;

         // With a number format, the pattern "{2}" shows only the item's value, formatted by a
         // NumberFormat built for the chart's locale. Without one, the no-argument generator uses
         // the library's default label and number format.
         if (Formatter.notNone(format))
         {
             numberFormat = Formatter.buildNumberFormatter(format,getLocale(chart,format));
             generator = new StandardCategoryItemLabelGenerator("{2}",numberFormat);
         } else
             generator = new StandardCategoryItemLabelGenerator();

         Font font = value.getFont();
         // Font and colour are changed only when the Value has a font. Otherwise the renderer
         // keeps its current item label font and paint.
         if (font != null)
         {
             renderer.setBaseItemLabelFont(font.getAWTFont());
             renderer.setBaseItemLabelPaint(StandardColor.lookup(font.getFontColor()));
         }

         renderer.setBaseItemLabelGenerator(generator);
         // A position given in the UI wins. Otherwise the default for the chart type string is
         // used, and positive and negative items are handled separately.
         Position position = ui.getPositivePosition();
         if (position == null)
             position = getPositivePosition(type);
         renderer.setBasePositiveItemLabelPosition(build(position));
         position = ui.getNegativePosition();
         if (position == null)
            position = getNegativePosition(type);
         renderer.setBaseNegativeItemLabelPosition(build(position));
         // Labels are switched on only after generator and positions are in place, and only on
         // this path, where value is non-null and visible.
         renderer.setBaseItemLabelsVisible(true);
    }

    public static ItemLabelPosition build(Position position) {
        // The three stored names are mapped to library anchors: where the label sits relative to
        // the item, how the text is aligned there, and the point it rotates around.
        ItemLabelAnchor anchor = ItemAnchorUtil.lookup(position.getPosition());
        TextAnchor text = TextAnchorUtil.lookup(position.getAnchor());
        TextAnchor rotation = TextAnchorUtil.lookup(position.getPivot());
        // degrees to radians
        double angle = (2.0 * Math.PI * position.getAngle()) / 360.0;
        // The angle arrives in degrees and is converted to radians, so 90 degrees becomes
        // 2π·90/360 = π/2 ≈ 1.5708.
        return new ItemLabelPosition(anchor,text,rotation,angle);
    }


    /**
     * Gives a new Position on each call. Only names starting with "Bar" differ: their labels sit
     * to the right (Outside3). Every other type, including prefixes such as "3DColumn", gets
     * "Outside1" with baseline alignment.
     */
    public static Position getPositivePosition(String type)
    {
        Position position = new Position();
        if (type.startsWith("Column"))
        {
            position.setPosition("Outside1");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Bar"))
        {
            position.setPosition("Outside3");
            position.setAnchor("Half Ascent Left");
            position.setPivot("Half Ascent Left");
        } else
        if (type.startsWith("Area"))
        {
            position.setPosition("Outside1");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Line"))
        {
            position.setPosition("Outside1");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Waterfall"))
        {
            position.setPosition("Outside1");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        {
            position.setPosition("Outside1");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        }
        return position;
   }


    /**
     * Mirrors getPositivePosition for negative values. Bars put the label on the left (Outside9)
     * with right-aligned text, and every other type uses "Outside6" with baseline alignment.
     */
    public static Position getNegativePosition(String type)
    {
        Position position = new Position();
        if (type.startsWith("Column"))
        {
            position.setPosition("Outside6");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Bar"))
        {
            position.setPosition("Outside9");
            position.setAnchor("Half Ascent Right");
            position.setPivot("Half Ascent Right");
        } else
        if (type.startsWith("Area"))
        {
            position.setPosition("Outside6");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Line"))
        {
            position.setPosition("Outside6");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        if (type.startsWith("Waterfall"))
        {
            position.setPosition("Outside6");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        } else
        {
            position.setPosition("Outside6");
            position.setAnchor("Baseline");
            position.setPivot("Baseline");
        }
        return position;
   }


    private ElxCategoryPlot getColumn(String type,CategoryDataset dataset,boolean customPaint) throws ChartException {

    CategoryAxis domainAxis = null;
    ValueAxis rangeAxis= null;
    BarRenderer renderer = null;
    CategoryDataset ds = dataset;

    // For vertical bars, positive labels sit above the bar end with bottom-centred text and
    // negative labels sit below it. These positions are used only by the plain, 3D and cylinder
    // variants.
    ItemLabelPosition positive  = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,TextAnchor.BOTTOM_CENTER);
    ItemLabelPosition negative  = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6,TextAnchor.TOP_CENTER);

        if ("Column".equals(type)) {

            renderer = new BarRenderer();
            renderer.setBasePositiveItemLabelPosition(positive);
            renderer.setBaseNegativeItemLabelPosition(negative);
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
        if ("Column-3D".equals(type) || "Column-Cylinder".equals(type)) {

            // CylinderRenderer is assigned to a BarRenderer variable, so it must be a BarRenderer
            // subclass. Like BarRenderer3D, it is paired with 3D axes.
            if ("Column-Cylinder".equals(type))
                renderer = new CylinderRenderer();
            else
                renderer = new BarRenderer3D();

            renderer.setBasePositiveItemLabelPosition(positive);
            renderer.setBaseNegativeItemLabelPosition(negative);
            domainAxis = new CategoryAxis3D();
            rangeAxis = new NumberAxis3D();

        } else
        if ("Column-Stacked".equals(type)) {

            // The stacked variants set no item label positions, so they keep the library defaults
            // unless setValue replaces them.
            renderer = new StackedBarRenderer();
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
        if ("Column-Stacked-Percentage".equals(type))
        {
            // The dataset is rewritten in place into column percentages, so each stacked column
            // totals 100 when its values are non-negative.
            ds = getCumulativePercentage(dataset);
            renderer  = new StackedBarRenderer();
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
            throw new ChartException("Unable to locate chart type, "  + type);

        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        // With the legend's custom-paint flag on, bars are drawn by a StandardBarPainter, which
        // fills them with plain paint.
        if (customPaint) {
           renderer.setBarPainter(new StandardBarPainter());
        }
        ElxCategoryPlot plot = new ElxCategoryPlot(ds, domainAxis, rangeAxis, renderer);
        setIntervalMarker(plot,m_CategoryType);
        // Only "Column-3D" becomes 75% opaque; the cylinder variant stays fully opaque.
        if ("Column-3D".equals(type))
             plot.setForegroundAlpha(0.75f);
        plot.setOrientation(PlotOrientation.VERTICAL);
        return plot;
    }


    private ElxCategoryPlot getBar(String type,CategoryDataset dataset,boolean customPaint) throws ChartException {

        CategoryAxis domainAxis= null;
        ValueAxis rangeAxis= null;
        BarRenderer renderer = null;
        CategoryDataset ds = dataset;

        // Horizontal bars put positive labels just right of the bar end with left-centred text,
        // and negative labels to the left with right-centred text.
        ItemLabelPosition positive  = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3,TextAnchor.CENTER_LEFT);
        ItemLabelPosition negative  = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE9,TextAnchor.CENTER_RIGHT);

        if ("Bar".equals(type)) {

            renderer = new BarRenderer();
            renderer.setBasePositiveItemLabelPosition(positive);
            renderer.setBaseNegativeItemLabelPosition(negative);
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
        if ("Bar-3D".equals(type) || "Bar-Cylinder".equals(type)) {

            if ("Bar-Cylinder".equals(type))
                renderer = new CylinderRenderer();
            else
                renderer = new BarRenderer3D();
            renderer.setBasePositiveItemLabelPosition(positive);
            renderer.setBaseNegativeItemLabelPosition(negative);
            domainAxis = new CategoryAxis3D();
            rangeAxis = new NumberAxis3D();

        } else
        if ("Bar-Stacked".equals(type)) {

            renderer = new StackedBarRenderer();
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
        if ("Bar-Stacked-Percentage".equals(type)) {

            ds = getCumulativePercentage(dataset);
            renderer  = new StackedBarRenderer();
            domainAxis = new CategoryAxis();
            rangeAxis = new NumberAxis();

        } else
            throw new ChartException("Unable to locate chart type, "  + type);

        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        if (customPaint) {
           renderer.setBarPainter(new StandardBarPainter());
        }

        ElxCategoryPlot plot = new ElxCategoryPlot(ds, domainAxis, rangeAxis, renderer);
        setIntervalMarker(plot,m_CategoryType);
        // As with columns, only the plain 3D variant is made partly transparent.
        if ("Bar-3D".equals(type))
             plot.setForegroundAlpha(0.75f);
        plot.setOrientation(PlotOrientation.HORIZONTAL);
        // Series and categories are drawn from last to first.
        plot.setRowRenderingOrder(SortOrder.DESCENDING);
        plot.setColumnRenderingOrder(SortOrder.DESCENDING);
        return plot;
    }


    private ElxCategoryPlot getArea(String type,CategoryDataset  dataset) throws ChartException {

        CategoryAxis domainAxis= null;
        ValueAxis rangeAxis= null;
        AreaRenderer renderer = null;
        CategoryDataset ds = dataset;

        if ("Area".equals(type)) {

            renderer = new AreaRenderer();
            domainAxis = new CategoryAxis();
            // A category margin of zero removes the gaps between categories, so each area's edges
            // meet the next category's.
            domainAxis.setCategoryMargin(0.0);
            rangeAxis = new NumberAxis();

        } else
        if ("Area-Stacked".equals(type)) {

            renderer = new StackedAreaRenderer();
            domainAxis = new CategoryAxis();
            domainAxis.setCategoryMargin(0.0);
            rangeAxis = new NumberAxis();

        } else
        if ("Area-Stacked-Percentage".equals(type))
        {
            ds = getCumulativePercentage(dataset);
            renderer  = new StackedAreaRenderer();
            domainAxis = new CategoryAxis();
            domainAxis.setCategoryMargin(0.0);
            rangeAxis = new NumberAxis();

        } else
            throw new ChartException("Unable to locate chart type, "  + type);

        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        ElxCategoryPlot plot = new ElxCategoryPlot(ds, domainAxis, rangeAxis, renderer);
        setIntervalMarker(plot,m_CategoryType);
        // Only the unstacked area is drawn at 50% opacity, so overlapping series stay visible
        // through each other. Stacked areas do not overlap and stay opaque.
        if ("Area".equals(type))
          plot.setForegroundAlpha(0.5f);
        plot.setOrientation(PlotOrientation.VERTICAL);
        return plot;
    }


    private ElxCategoryPlot getLine(String type,CategoryDataset  dataset) throws ChartException {

        LineAndShapeRenderer renderer = null;
        CategoryAxis domainAxis= new CategoryAxis();
        ValueAxis rangeAxis= new NumberAxis();

        if ("Line".equals(type))
        {
            // The two flags turn lines and shapes on or off: "Line" draws connecting lines only,
            // and "Line-Shape" adds a marker shape at each point.
            renderer = new LineAndShapeRenderer(true,false);
        } else
        if ("Line-Shape".equals(type)) {

            renderer = new LineAndShapeRenderer(true,true);
        } else
            throw new ChartException("Unable to locate chart type, "  + type);

        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
        ElxCategoryPlot plot = new ElxCategoryPlot(dataset, domainAxis, rangeAxis, renderer);
        setIntervalMarker(plot,m_CategoryType);
        plot.setOrientation(PlotOrientation.VERTICAL);
        return plot;
    }

    private Paint getPaint(Painter painter) {

        String color = painter.getColor();
        String pattern = painter.getPattern();
        Paint paint = null;
        // A null or "None" pattern gives a solid colour looked up by name. Any other pattern name
        // gives a pattern paint, and the colour is ignored.
        if (pattern == null || "None".equals(pattern))
            paint = StandardColor.lookup(color);
        else
            paint = StandardPaint.lookup(pattern);
        return paint;
    }

    private ElxCategoryPlot getWaterfall(String type,CategoryDataset  dataset,boolean customPaint,Legend legend) {

        CategoryAxis domainAxis= new CategoryAxis();
        domainAxis.setCategoryMargin(0.0);
        ValueAxis rangeAxis = new NumberAxis();
        WaterfallBarRenderer renderer = new WaterfallBarRenderer();
        // Without custom paint, the waterfall renderer keeps its own first, positive, negative and
        // last bar paints.
        if (customPaint) {

            renderer.setBarPainter(new StandardBarPainter());
            int n = legend.getPainterCount();
            int index = 0;
            // painters 0..3 map to the first, positive, negative and last bar paints
            while(index < n && index < 4)
            {
                Painter painter = legend.getPainter(index);
                // A disabled painter leaves that slot at the renderer's default. The loop stops
                // after index 3, so a fifth or later painter is never read.
                if (painter.isEnabled()) {
                    Paint paint = getPaint(painter);
                    if (index == 0)
                        renderer.setFirstBarPaint(paint);
                     else
                     if (index == 1)
                      renderer.setPositiveBarPaint(paint);
                     else
                     if (index == 2)
                      renderer.setNegativeBarPaint(paint);
                     else
                     if (index == 3)
                      renderer.setLastBarPaint(paint);
                }
                index++;
            }
        }
        // Both positive and negative labels are centred in their bars with no rotation. setValue
        // may still replace these when value labels are visible.
        ItemLabelPosition position  = new ItemLabelPosition(ItemLabelAnchor.CENTER,TextAnchor.CENTER,TextAnchor.CENTER ,0.0);
        renderer.setBasePositiveItemLabelPosition(position);
        renderer.setBaseNegativeItemLabelPosition(position);

        ElxCategoryPlot plot = new ElxCategoryPlot(dataset, domainAxis, rangeAxis, renderer);
        // Any range markers are cleared before the zero line is added, and no interval markers are
        // added for waterfalls.
        plot.clearRangeMarkers();
        // A black line at value 0 is drawn in the foreground layer, so it stays visible over the
        // bars and marks where rises and falls start.
        Marker target = new ValueMarker(0.0);
        target.setPaint(java.awt.Color.black);
        plot.addRangeMarker(target, Layer.FOREGROUND);

        plot.setOrientation(PlotOrientation.VERTICAL);
        return plot;
    }


    /**
     * Replaces each value in place with its percentage of the column total.
     * The dataset must be an ElxCategoryDataset.
     */
    private  CategoryDataset getCumulativePercentage(Dataset source)
    {
        // Rewrites the caller's dataset in place and returns the same object, so the original
        // values are lost once this runs. It throws ClassCastException unless the dataset is an
        // ElxCategoryDataset. A null cell is left as it is and adds nothing to the total.
        CategoryDataset dataset = (CategoryDataset) source;
        // Each column is handled on its own; its total is the sum over all rows of that column
        // only.
        int column = dataset.getColumnCount();
        int row = dataset.getRowCount();
        for(int i = 0; i < column; i++)
        {
            Comparable ck = dataset.getColumnKey(i);
            double total = 0.0;
            for(int j=0; j < row; j++) {
            	Comparable rk = dataset.getRowKey(j);
            	
                Number v = dataset.getValue(rk, ck);
                if (v != null)
                    total += v.doubleValue();
            }
            // A second pass is needed because cells are overwritten. Summing and rewriting in one
            // loop would mix percentages into the total.
            for(int k = 0; k < row; k++)
            {
            	Comparable rk = dataset.getRowKey(k);
            	
                Number cell = dataset.getValue(rk, ck);
                if (cell == null)
                    continue;
                double value = cell.doubleValue();
                // Example: values 2 and 6 give total 8, so they become 25.0 and 75.0. Values 10
                // and -5 give total 5, so they become 200.0 and -100.0. A total of 0 gives NaN for
                // a zero cell and an infinity for any other cell.
                double percentage = (value / total) * 100D;
                ((ElxCategoryDataset)dataset).setValue(percentage,rk,ck);
            }
        }
        // Returns the argument itself, rewritten. Callers pass it on to the plot in place of the
        // original values.
        return dataset;
    }
}
