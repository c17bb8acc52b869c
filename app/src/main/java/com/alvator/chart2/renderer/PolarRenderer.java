/*
 * Renders a polar chart by putting an XY dataset into a PolarPlot with a default polar renderer
 * and a single NumberAxis. The axis is configured from the PolarUi axis model: tick visibility and
 * font, label text and font, and number format. Then the plot background, legend, title and chart
 * background are set, and the onConfigure script runs last.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.Axis;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.Font;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Label;
import com.alvator.chart2.model.PolarType;
import com.alvator.chart2.model.PolarUi;
import com.alvator.chart2.model.Tick;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.DateFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.xy.XYDataset;

public class PolarRenderer extends AbstractChartRenderer
{
   public PolarRenderer(IChart chart)
   {
      super(chart);
   }

   @Override
   public JFreeChart getChart(Object parent, DatasetHolder dataholder) throws ChartException
   {
      PolarPlot plot = new PolarPlot();
      plot.setDataset((XYDataset) dataholder.getDataset());
      JFreeChart jfchart = new JFreeChart(plot);

      PolarType polarType = (PolarType) ((Chart) m_Chart).getChartType();
      PolarUi polarUi = polarType.getPolarUi();
      Axis axisProperty = polarUi.getAxis();
      Tick tickProperty = axisProperty.getTick();
      NumberAxis axis = new NumberAxis();
      // When tick marks are visible, formatTick already applies the number format. The call two
      // lines down applies it again in every case, so the format override is set even when ticks
      // are hidden.
      formatTick(axis, tickProperty);
      formatLabel(axis, axisProperty.getLabel());
      formatValueAxis(axis, (Format) tickProperty.getFormat());
      plot.setAxis(axis);
      plot.setRenderer(new DefaultPolarItemRenderer());
      plot.setBackgroundPaint(StandardColor.lookup(polarUi.getPlotBackground(), (Color) null));
      // configure
      setLegend(jfchart, polarType.getLegend(), dataholder.getLegend());
      setTitle(jfchart, polarType.getTitle(), dataholder.getTitle());
      jfchart.setBackgroundPaint(m_Chart.getBackgroundColor());

      // process script
      processScript(parent, jfchart, m_Chart.getOnConfigure());
      return jfchart;
   }

   /**
    * Hidden tick marks also hide tick labels. With visible ticks, a null font or font family
    * leaves the axis's default tick font and paint, and black is passed to the colour lookup as
    * the fallback.
    */
   private void formatTick(org.jfree.chart.axis.Axis axis, Tick tickProperty)
   {
      if (tickProperty.isTickMarkVisible())
      {
         if (axis instanceof ValueAxis)
            formatValueAxis((ValueAxis) axis, (Format) tickProperty.getFormat());
         Font fontProperty = tickProperty.getFont();
         if ((fontProperty != null) && (fontProperty.getFontFamily() != null))
         {
            axis.setTickLabelFont(fontProperty.getAWTFont());
            axis.setTickLabelPaint(StandardColor.lookup(fontProperty.getFontColor(), Color.BLACK));
         }
      }
      else
      {
         axis.setTickMarksVisible(false);
         axis.setTickLabelsVisible(false);
      }
   }

   private void formatLabel(org.jfree.chart.axis.Axis axis, Label labelProperty)
   {
      // Empty label text leaves the axis unlabelled and skips the font settings too.
      if (StringUtil.notEmpty(labelProperty.getText()))
      {
         axis.setLabel(labelProperty.getText());
         Font fontProperty = labelProperty.getFont();
         if ((fontProperty != null) && (fontProperty.getFontFamily() != null))
         {
            axis.setLabelFont(fontProperty.getAWTFont());
            axis.setLabelPaint(StandardColor.lookup(fontProperty.getFontColor(), Color.BLACK));
         }
      }
   }

   private void formatValueAxis(ValueAxis valueAxis, Format format)
   {
      // A NumberAxis gets a NumberFormat override and a DateAxis a DateFormat override, both built
      // for the locale from getLocale. Any other axis type, or a "None" format, is left unchanged.
      if (Formatter.notNone(format))
      {
         if (valueAxis instanceof NumberAxis)
         {
            NumberAxis na = (NumberAxis) valueAxis;
            na.setNumberFormatOverride(Formatter.buildNumberFormatter(format, getLocale(m_Chart, format)));
         }
         else if (valueAxis instanceof DateAxis)
         {
            DateAxis na = (DateAxis) valueAxis;
            na.setDateFormatOverride((DateFormat) Formatter.buildFormatter(format, getLocale(m_Chart, format)));
         }
      }
   }
}
