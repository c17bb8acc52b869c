/*
 * Turns a pie-family chart model into a JFreeChart. getChart first works out an exploded sector,
 * which applies only to the plain "Pie" type, then builds one of six plot kinds named by the chart
 * type string. Each kind's plot, or a template plot, is styled through updateUI, which takes its
 * label generator from getLabelGenerator. Insets, background, legend and title follow, and the
 * onConfigure script runs last. The multi variants wrap a single template pie, ring or 3D chart in
 * a MultiplePiePlot, so styling that template styles every pie drawn.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.PieType;
import com.alvator.chart2.model.PieUi;
import com.alvator.chart2.model.Value;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class PieRenderer extends AbstractChartRenderer
{
   public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PieRenderer.class);

   /**
    * Cast in the constructor, so a chart whose type is not a PieType fails there.
    */
   protected PieType m_PieType;

   public PieRenderer(IChart chart)
   {
      super(chart);
      m_PieType = (PieType) chart.getChartType();
   }

   @Override
   public JFreeChart getChart(Object parent, DatasetHolder dataHolder) throws ChartException
   {
      PieUi ui = m_PieType.getPieUi();
      String pieChartType = m_Chart.getType();
      // A negative sector index turns explosion off.
      int explodeRow = ui.getExplodeSector();

      // check explode condition
      Dataset dataset = dataHolder.getDataset();
      Comparable explodeComparable = null;
      float explodePercent = 0;
      if ("Pie".equals(pieChartType))
      {
         // The configured percentage is scaled to a fraction, e.g. 25 becomes 0.25.
         explodePercent = ui.getExplodePercentage() / 100.0F;
         if ((explodePercent > 0) && (explodeRow >= 0))
         {
            if (dataset instanceof PieDataset)
            {
               PieDataset pds = (PieDataset) dataset;
               // An index past the last key leaves explodeComparable null, so no sector explodes.
               if (explodeRow < pds.getKeys().size())
               {
                  explodeComparable = ((PieDataset) dataset).getKey(explodeRow);
               }
            }
            else if (dataset instanceof CategoryDataset)
            {
               explodeComparable = ((CategoryDataset) dataHolder.getDataset()).getColumnKey(explodeRow);
            }
         }
         // Without a key the percent is reset to 0, which skips setExplodePercent below; types
         // other than "Pie" keep 0 from the start.
         if (explodeComparable == null)
            explodePercent = 0;
      }

      // plot
      Plot plot = null;
      if ("Pie".equals(pieChartType))
      {
         PiePlot piePlot = new PiePlot((PieDataset) dataHolder.getDataset());
         // updateUI replaces this generator, or clears it when value labels are hidden.
         piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator());
         updateUI(piePlot, ui);
         plot = piePlot;
      }
      else if ("Pie-Ring".equals(pieChartType))
      {
         RingPlot pie2DRing = new RingPlot((PieDataset) dataHolder.getDataset());
         updateUI(pie2DRing, ui);
         plot = pie2DRing;
      }
      else if ("Pie-3D".equals(pieChartType))
      {
         PiePlot3D pie3Plot = new PiePlot3D((PieDataset) dataHolder.getDataset());
         updateUI(pie3Plot, ui);
         plot = pie3Plot;
      }
      else if ("Pie-Multi".equals(pieChartType))
      {
         // The multiple-pie plot draws one pie per row or column of the category dataset, each as
         // a copy of the template chart set below.
         MultiplePiePlot multiPlot = new MultiplePiePlot((CategoryDataset) dataHolder.getDataset());
         multiPlot.setBackgroundPaint(null);
         multiPlot.setOutlineStroke(null);
         JFreeChart pieChart = new JFreeChart(new PiePlot(null));
         // Placeholder text; the multiple-pie plot writes each pie's key into this title when it
         // draws.
         TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
         seriesTitle.setPosition(RectangleEdge.BOTTOM);
         pieChart.setTitle(seriesTitle);
         pieChart.setBackgroundPaint(null);
         pieChart.removeLegend();
         multiPlot.setPieChart(pieChart);
         // Styling the template's plot styles every pie the multiple-pie plot draws.
         updateUI((PiePlot) multiPlot.getPieChart().getPlot(), ui);
         plot = multiPlot;
      }
      else if ("Pie-Multi-Ring".equals(pieChartType))
      {
         MultiplePiePlot multiPlot = new MultiplePiePlot((CategoryDataset) dataHolder.getDataset());
         multiPlot.setBackgroundPaint(null);
         multiPlot.setOutlineStroke(null);
         JFreeChart ringChart = new JFreeChart(new RingPlot(null));
         TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
         seriesTitle.setPosition(RectangleEdge.BOTTOM);
         ringChart.setTitle(seriesTitle);
         ringChart.setBackgroundPaint(null);
         ringChart.removeLegend();
         multiPlot.setPieChart(ringChart);
         updateUI((PiePlot) multiPlot.getPieChart().getPlot(), ui);
         plot = multiPlot;
      }
      else if ("Pie-Multi-3D".equals(pieChartType))
      {
         MultiplePiePlot multiPlot = new MultiplePiePlot((CategoryDataset) dataHolder.getDataset());
         multiPlot.setBackgroundPaint(null);
         multiPlot.setOutlineStroke(null);
         JFreeChart pie3DChart = new JFreeChart(new PiePlot3D(null));
         TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
         seriesTitle.setPosition(RectangleEdge.BOTTOM);
         pie3DChart.setTitle(seriesTitle);
         pie3DChart.setBackgroundPaint(null);
         pie3DChart.removeLegend();
         multiPlot.setPieChart(pie3DChart);
         updateUI((PiePlot) multiPlot.getPieChart().getPlot(), ui);
         plot = multiPlot;
      }
      else
         throw new ChartException("Unknown chart type," + pieChartType);

      assert plot != null;
      if (plot != null)
      {
         if (explodePercent > 0)
            ((PiePlot) plot).setExplodePercent(explodeComparable, explodePercent);
      }
      
      plot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(), (Color) null));
      // RectangleInsets takes top, left, bottom, right: no top gap and 5 on the other sides.
      plot.setInsets(new RectangleInsets(0.0D, 5.0D, 5.0D, 5.0D));
      // No title text and legend on (true); setLegend and setTitle configure both below.
      JFreeChart chart = new JFreeChart(null, null, plot, true);
      chart.setBackgroundPaint(m_Chart.getBackgroundColor());

      // configure
      setLegend(chart, m_PieType.getLegend(), dataHolder.getLegend());
      setTitle(chart, m_PieType.getTitle(), dataHolder.getTitle());
      // The chart's configured background colour stays once the legend and title are set.
      chart.setBackgroundPaint(m_Chart.getBackgroundColor());
      processScript(parent, chart, m_Chart.getOnConfigure());
      return chart;
   }

   /**
    * When value labels are hidden, it clears the label generator and returns early, so that plot's
    * background, label paint and label font are left as they were.
    */
   private void updateUI(PiePlot piePlot, PieUi ui)
   {
      Value valueProperty = ui.getValue();
      boolean valueVisible = valueProperty.isVisible();
      if (!valueVisible)
      {
         piePlot.setLabelGenerator(null);
         return;
      }
      com.alvator.chart2.model.Font fontProperty = valueProperty.getFont();
      piePlot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(), (Color) null));
      piePlot.setLabelGenerator(getLabelGenerator(ui.getLabelFormat(), valueProperty));
      piePlot.setLabelBackgroundPaint(StandardColor.lookup(ui.getValueBackground()));
      piePlot.setLabelPaint(StandardColor.lookup(fontProperty.getFontColor()));
      piePlot.setLabelFont(fontProperty.getAWTFont());
   }

   /**
    * A null format becomes "{0}", the section key alone. A format type other than "None" builds a
    * value formatter for the chart locale and pairs it with a percent formatter. "None" keeps the
    * generator's own default formatting.
    */
   private StandardPieSectionLabelGenerator getLabelGenerator(String labelFormat, Value valueProperty)
   {
      if (labelFormat == null)
         labelFormat = "{0}";
      Format format = (Format) valueProperty.getFormat();
      StandardPieSectionLabelGenerator labelGenerator = null;
      boolean valueWithPercentage = !"None".equals(format.getType());
      if (valueWithPercentage)
      {
         NumberFormat valueFormatter = Formatter.buildNumberFormatter(format, m_Chart.getLocale());
         // Uses the JVM default locale, not the chart locale used for the value formatter.
         NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
         labelGenerator = new StandardPieSectionLabelGenerator(labelFormat, valueFormatter, percentageFormatter);
      }
      else
         labelGenerator = new StandardPieSectionLabelGenerator(labelFormat);
      return labelGenerator;
   }
}
