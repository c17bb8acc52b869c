/*
 * Overlays several sub-plots of one composite chart in a single JFreeChart plot, so that they
 * share one axis while each keeps its own axis in the other direction. The overload taking
 * DatasetHolders picks a category or XY path from the chart type's suffix and builds the combined
 * plot. It then applies the title, legend, background and the onConfigure script. For each enabled
 * sub-plot, ChartRenderFactory returns a renderer for a CompositeChartWrapper, that renderer
 * builds the sub-plot's own plot, and its axis, renderer and dataset are moved into the combined
 * plot at one dataset index. The shared Axis model's label is changed to the sub-plot's name for
 * that step and then restored.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.model.Axis;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.CompositeChart;
import com.alvator.chart2.model.CompositeChartType;
import com.alvator.chart2.model.CompositeChartUi;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Legend;
import com.alvator.chart2.model.SubPlot;
import com.alvator.chart2.model.Title;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

public class MultiAxisChartRenderer extends Abstract2DChartRenderer
{
   /**
    * String keys compared with SubPlot.getAxisLocation() in getAxisLocation.
    */
   public static final String AXIS_TOP_OR_LEFT = "top_or_left";
   public static final String AXIS_TOP_OR_RIGHT = "top_or_right";
   public static final String AXIS_BOTTOM_OR_LEFT = "bottom_or_left";
   public static final String AXIS_BOTTOM_OR_RIGHT = "bottom_or_right";
   /**
    * The same object as m_Chart, cast once here, so a chart that is not a CompositeChart fails
    * with ClassCastException in the constructor.
    */
   protected CompositeChart m_CompositeChart;

   /**
    * Calls equals on the constants, so a null or unrecognised value does not throw; it falls
    * through to BOTTOM_OR_RIGHT.
    */
   protected static AxisLocation getAxisLocation(String axisLocation)
   {
      if (AXIS_TOP_OR_LEFT.equals(axisLocation))
         return AxisLocation.TOP_OR_LEFT;
      if (AXIS_TOP_OR_RIGHT.equals(axisLocation))
         return AxisLocation.TOP_OR_RIGHT;
      if (AXIS_BOTTOM_OR_LEFT.equals(axisLocation))
         return AxisLocation.BOTTOM_OR_LEFT;
      return AxisLocation.BOTTOM_OR_RIGHT;
   }

   public MultiAxisChartRenderer(IChart chart)
   {
      super(chart);
      m_CompositeChart = (CompositeChart) chart;
      assert m_CompositeChart.getCategory().equals("MultiAxis");
   }

   @Override
   public JFreeChart getChart(Object parent, DatasetHolder dataHolder) throws ChartException
   {
      // A composite chart needs one dataset per sub-plot, so only the DatasetHolders overload
      // renders; this one always throws.
      throw new ChartException("Not in used");
   }

   @Override
   public JFreeChart getChart(Object parent, DatasetHolders dataHolder) throws ChartException
   {
      Plot plot = null;
      // The type suffix chooses the path, e.g. a type ending in "XYPlot" goes to getXYPlot; any
      // other suffix is rejected.
      if (m_CompositeChart.getType().endsWith("CategoryPlot"))
         plot = getCategoryPlot(parent, dataHolder);
      else if (m_CompositeChart.getType().endsWith("XYPlot"))
         plot = getXYPlot(parent, dataHolder);
      else
         throw new ChartException("Chart Type not supported: " + m_CompositeChart.getType());
      JFreeChart jchart = null;
      // A null plot means the chart has no sub-plots, so an empty CategoryPlot is used and a chart
      // can still be returned.
      if (plot == null)
         jchart = new JFreeChart(new CategoryPlot());
      else
         jchart = new JFreeChart(plot);

      // configure
      ChartType type = m_CompositeChart.getChartType();
      assert type != null;
      Title title = type.getTitle();
      Legend legend = type.getLegend();
      setTitle(jchart, title, dataHolder.getTitle());
      setLegend(jchart, legend, dataHolder.getLegend());

      // chart Properties
      jchart.setBackgroundPaint(m_Chart.getBackgroundColor());

      // process script
      processScript(parent, jchart, m_Chart.getOnConfigure());
      return jchart;
   }

   private Plot getCategoryPlot(Object parent, DatasetHolders dataHolder) throws ChartException
   {
      int sbuPlotCount = m_CompositeChart.getSubPlotCount();
      // Zero sub-plots returns null, which getChart replaces with an empty plot.
      if (sbuPlotCount < 1)
         return null;
      ElxCategoryPlot plot = new ElxCategoryPlot();
      CompositeChartType type = (CompositeChartType) m_CompositeChart.getChartType();
      CompositeChartUi ui = type.getCompositeChartUi();
      String domainRangeType = m_CompositeChart.getDomainRangeType();
      assert domainRangeType != null;
      plot.setDomainGridlinesVisible(ui.isDomainGridlinesVisible());
      plot.setRangeGridlinesVisible(ui.isRangeGridlinesVisible());
      mapCategoryAxis(domainRangeType, parent, dataHolder, sbuPlotCount, plot, type, ui);
      return plot;
   }

   private void mapCategoryAxis(String domainRangeType, Object parent, DatasetHolders dataHolder, int sbuPlotCount, ElxCategoryPlot plot, CompositeChartType type,
         CompositeChartUi ui) throws ChartException
   {
      // "Domain" shares the category axis and gives each sub-plot its own range axis, taken from
      // the value-axis model. Any other value shares a range axis and gives each sub-plot its own
      // domain axis, taken from the key-axis model.
      boolean isDomain = "Domain".equals(domainRangeType);
      Axis dataAxis = null;
      if (isDomain)
      {
         dataAxis = ui.getValueAxis();
         plot.setDomainAxis(new CategoryAxis());
         setDomainAxis(plot, ui.getKeyAxis());
      }
      else
      {
         plot.setRangeAxis(new NumberAxis());
         setRangeAxis(plot, ui.getValueAxis());
         dataAxis = ui.getKeyAxis();
      }
      // Counts only enabled sub-plots, while dataset holders are read by sub-plot position i. For
      // example, if sub-plot 0 is disabled, holders 1 and 2 land at indices 0 and 1.
      int dataSetIndex = 0;
      for (int i = 0; i < sbuPlotCount; i++)
      {
         SubPlot subPlot = m_CompositeChart.getSubPlot(i);
         if (!subPlot.isEnabled())
            continue;
         CompositeChartWrapper wrapper = new CompositeChartWrapper(m_CompositeChart, subPlot);
         CategoryRenderer renderer = (CategoryRenderer) ChartRenderFactory.getRenderer(wrapper);
         ElxCategoryPlot subCategoryPlot = renderer.getPlot(parent, dataHolder.getDataholder(i));

         String subPlotTitle = subPlot.getName();
         // The sub-plot name stands in as the axis label only while that sub-plot's axis is
         // configured. The original text is put back below, so the next sub-plot and the model see
         // the unchanged label.
         String origDataAxisTitle = dataAxis.getLabel().getText();
         if (StringUtil.notEmpty(subPlotTitle))
            dataAxis.getLabel().setText(subPlotTitle);

         plot.setDataset(dataSetIndex, (CategoryDataset) dataHolder.getDataholder(i).getDataset());
         if (isDomain)
         {
            setRangeAxis(subCategoryPlot, dataAxis);
            plot.setRangeAxis(dataSetIndex, subCategoryPlot.getRangeAxis());
            plot.setRangeAxisLocation(dataSetIndex, getAxisLocation(subPlot.getAxisLocation()));
            // Mapping dataset n to axis n lets each sub-plot scale independently against its own
            // axis.
            plot.mapDatasetToRangeAxis(dataSetIndex, dataSetIndex);
         }
         else
         {
            setDomainAxis(subCategoryPlot, dataAxis);
            plot.setDomainAxis(dataSetIndex, subCategoryPlot.getDomainAxis());
            plot.setDomainAxisLocation(dataSetIndex, getAxisLocation(subPlot.getAxisLocation()));
            plot.mapDatasetToDomainAxis(dataSetIndex, dataSetIndex);
         }
         dataAxis.getLabel().setText(origDataAxisTitle);
         // The same background from the UI model is set on every pass; a null lookup result is
         // passed through as the plot paint.
         plot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(), (Color) null));
         plot.setRenderer(dataSetIndex, subCategoryPlot.getRenderer());
         CategoryRenderer.setValue(m_CompositeChart, subCategoryPlot, ui);
         dataSetIndex++;
      }
   }

   /**
    * Mirrors the category path, but uses a NumberAxis for the shared axis and casts sub-plot
    * renderers to XYRenderer.
    */
   private Plot getXYPlot(Object parent, DatasetHolders dataHolder) throws ChartException
   {
      int sbuPlotCount = m_CompositeChart.getSubPlotCount();
      if (sbuPlotCount < 1)
         return null;
      XYPlot plot = new XYPlot();
      CompositeChartType type = (CompositeChartType) m_CompositeChart.getChartType();
      CompositeChartUi ui = type.getCompositeChartUi();
      String domainRangeType = m_CompositeChart.getDomainRangeType();
      plot.setDomainGridlinesVisible(ui.isDomainGridlinesVisible());
      plot.setRangeGridlinesVisible(ui.isRangeGridlinesVisible());
      assert domainRangeType != null;
      mapXYAxis(domainRangeType, parent, dataHolder, sbuPlotCount, plot, type, ui);
      return plot;
   }

   private void mapXYAxis(String domainRangeType, Object parent, DatasetHolders dataHolder, int sbuPlotCount, XYPlot plot, CompositeChartType type,
         CompositeChartUi ui) throws ChartException
   {
      boolean isDomain = "Domain".equals(domainRangeType);
      Axis dataAxis = null;
      if (isDomain)
      {
         plot.setDomainAxis(new NumberAxis());
         setDomainAxis(plot, ui.getKeyAxis());
         dataAxis = ui.getValueAxis();
      }
      else
      {
         plot.setRangeAxis(new NumberAxis());
         setRangeAxis(plot, ui.getValueAxis());
         dataAxis = ui.getKeyAxis();
      }
      // Unlike the category path, this index grows for every sub-plot, disabled ones included, so
      // datasets and axes sit at the sub-plot's own position. For example, if only sub-plot 1 is
      // enabled, it uses index 1.
      int dataSetIndex = 0;
      for (int i = 0; i < sbuPlotCount; i++)
      {
         SubPlot subPlot = m_CompositeChart.getSubPlot(i);
         if (subPlot.isEnabled())
         {
            CompositeChartWrapper wrapper = new CompositeChartWrapper(m_CompositeChart, subPlot);
            XYRenderer renderer = (XYRenderer) ChartRenderFactory.getRenderer(wrapper);
            DatasetHolder dh = dataHolder.getDataholder(i);
            XYPlot subCategoryPlot = renderer.getPlot(parent, dh);

            String subPlotTitle = subPlot.getName();
            String origDataAxisTitle = dataAxis.getLabel().getText();
            if (StringUtil.notEmpty(subPlotTitle))
               dataAxis.getLabel().setText(subPlotTitle);

            // The holder's dataset must be an XYDataset, or this cast throws.
            plot.setDataset(dataSetIndex, (XYDataset) dh.getDataset());
            if (isDomain)
            {
               setRangeAxis(subCategoryPlot, dataAxis);
               plot.setRangeAxis(dataSetIndex, subCategoryPlot.getRangeAxis());
               // XY sub-plots share the configured domain axis at index 0, so each dataset keeps
               // its own scaling on the range axis only.
               plot.mapDatasetToDomainAxis(dataSetIndex, 0);
               // An unrecognised location string from the sub-plot gives BOTTOM_OR_RIGHT.
               plot.setRangeAxisLocation(dataSetIndex, getAxisLocation(subPlot.getAxisLocation()));
               plot.mapDatasetToRangeAxis(dataSetIndex, dataSetIndex);
            }
            else
            {
               setDomainAxis(subCategoryPlot, dataAxis);
               plot.setDomainAxis(dataSetIndex, subCategoryPlot.getDomainAxis());
               plot.setDomainAxisLocation(dataSetIndex, getAxisLocation(subPlot.getAxisLocation()));
               plot.mapDatasetToDomainAxis(dataSetIndex, dataSetIndex);
            }
            dataAxis.getLabel().setText(origDataAxisTitle);

            // Value-label settings from the composite UI (value, positive and negative positions)
            // are applied through the sub-plot's renderer and plot.
            XYRenderer.setValue(renderer, m_CompositeChart, subCategoryPlot, ui.getValue(), ui.getPositivePosition(), ui.getNegativePosition());

            plot.setBackgroundPaint(StandardColor.lookup(ui.getPlotBackground(), (Color) null));
            plot.setRenderer(dataSetIndex, subCategoryPlot.getRenderer());
         }
         dataSetIndex++;
      }
   }
}
