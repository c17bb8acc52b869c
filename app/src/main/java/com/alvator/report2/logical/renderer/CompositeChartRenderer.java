/*
 * Renders a composite chart, made of several sub-plots, as an image inside a clipped rectangle.
 * The raw element's XML document is parsed once into a composite chart model and cached on the
 * element. getDataTables selects one data table per sub-plot; render turns each table into a
 * dataset, builds the title and legend text, and gives all the datasets to a Combo or MultiAxis
 * renderer. The resulting JFreeChart is painted into a bitmap sized from the border and
 * resolution, and setImage attaches it as an image element. renderChart separately writes a
 * JFreeChart to a file as SVG.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.data.ChartDataFactory;
import com.alvator.chart2.data.DataUtil;
import com.alvator.chart2.model.CategoryType;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.CompositeChartSAX;
import com.alvator.chart2.model.CompositeChartType;
import com.alvator.chart2.model.Legend;
import com.alvator.chart2.model.SubPlot;
import com.alvator.chart2.model.Title;
import com.alvator.chart2.renderer.Abstract2DChartRenderer;
import com.alvator.chart2.renderer.ComboChartRenderer;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.chart2.renderer.DatasetHolders;
import com.alvator.chart2.renderer.MultiAxisChartRenderer;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.output.SAXOutputter;
import com.alvator.js.JavaScriptEngine;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.RenderException;
import com.alvator.report2.data.IDataCache;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.CompositeChart;
import com.alvator.report2.raw.model.DataScope;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.util.FileUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.JFreeChart;
import org.w3c.dom.DOMImplementation;

public class CompositeChartRenderer extends BasicLogicalRenderer
	{
	/**
	 * A missing model raises a RenderException before anything is drawn. Any failure inside the
	 * try, including a null chart from the renderer, is only logged as a warning, and the
	 * rectangle is then not added to the page.
	 */
	public void render(LogicalRenderContext renderContext, RawModelElement element)
			throws RenderException
		{
		CompositeChart chart = (CompositeChart) element;
		if (!chart.isVisible())
			{
			return;
			}
			
		Rectangle logicalRect = buildRect(chart);
		logicalRect.setCurvedClip(true);
		logicalRect.setPaddedClip(true);
		com.alvator.chart2.model.CompositeChart compositeChart = getChart(chart);
		if (compositeChart == null)
			{
			_Log.error("No Composite Chart extracted");
			throw new RenderException("No Composite Chart extracted");
			}
		String category = compositeChart.getCategory();
		DatasetHolders datasetHolders = new DatasetHolders();
		try
			{
			DataTable[] dataTables = getDataTables(renderContext, chart, compositeChart);
			CompositeChartType compositeChartType = (CompositeChartType) compositeChart.getChartType();
			boolean inverted = compositeChartType.isInverted();
			boolean retainKeyOrder = compositeChartType.isRetainKeyOrder();
			// Sub-plot i is paired with table i. Both come from the same sub-plot list, so the
			// counts match.
			for (int i=0; i<dataTables.length; i++)
				{
				SubPlot subPlot = compositeChart.getSubPlot(i);
				String dsName = subPlot.getType();
	
				ChartType chartType = subPlot.getChartType();
				// Inversion and key order are set on the composite type but are applied here to
				// each category sub-plot type, before that sub-plot's dataset is built.
				if (chartType instanceof CategoryType)
					{
					CategoryType categoryType = (CategoryType) chartType;
					categoryType.setInverted(inverted);
					categoryType.setRetainKeyOrder(retainKeyOrder);
					}
				DatasetHolder datasetHolder = ChartDataFactory.getDatasetHolder(
					dataTables[i], dsName, chartType);
				datasetHolders.add(datasetHolder);
				}
			
			ChartType chartType = compositeChart.getChartType();
			String title = ""; //$NON-NLS-1$
			String legend = ""; //$NON-NLS-1$
			Title titleClass = chartType.getTitle();
			Legend legendClass = chartType.getLegend();
			// Title and legend text are built from the first sub-plot's table; with no sub-plots,
			// the raw control-source text is used as it stands.
			if (dataTables.length > 0)
				{
				JavaScriptEngine instance = JavaScriptEngine.getInstance();
				title = DataUtil.buildChartText(instance, dataTables[0], titleClass);
				legend = DataUtil.buildChartText(instance, dataTables[0], legendClass);
				}
			else
				{
				title = titleClass.getControlSource().getText();
				legend = legendClass.getControlSource().getText();
				}
			datasetHolders.setTitle(title);
			datasetHolders.setLegend(legend);
			Abstract2DChartRenderer renderer = null;
			// The model's category selects the renderer. Both renderers take the whole composite
			// model and receive all sub-plot datasets together.
			if ("Combo".equals(category))
				{
				renderer = new ComboChartRenderer(compositeChart);
				}
			else if ("MultiAxis".equals(category))
				{
				renderer = new MultiAxisChartRenderer(compositeChart);
				}
			JFreeChart jfreeChart = renderer.getChart(renderContext, datasetHolders);
			if (jfreeChart == null)
				{
				_Log.error("No Composite Chart created");
				throw new RenderException("No Composite Chart created");
				}
				
			//Note that chartBorder is in twentieths of a point, not pixels!
			java.awt.Rectangle chartBorder = getInsetBorder(chart);
			// This uses the same conversion as for single charts: twentieths of a point to whole
			// points, then points to pixels by resolution over 72. For example, a width of 4000 at
			// 96 dpi gives 200 points and, after truncation, a 266-pixel image.
			int chartWidth  = chartBorder.width / 20;
			int chartHeight = chartBorder.height / 20;
			double scaleFactor = chart.getImageResolution() / 72.0;
			int imageWidth  = (int) (chartWidth  * scaleFactor);
			int imageHeight = (int) (chartHeight * scaleFactor);
			// A zero width or height skips the image, but the empty rectangle is still added.
			if (imageWidth > 0 && imageHeight > 0)
				{
				BufferedImage image = 
					new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = (Graphics2D) image.getGraphics();
				Color background = compositeChart.getBackgroundColor();
				// The background is filled in pixel space before scaling, so it spans the whole
				// image; without a colour the ARGB image stays transparent.
				if (background != null)
					{
					g2d.setColor(background);
					g2d.fill(new java.awt.Rectangle(0, 0, imageWidth, imageHeight));
					}
				g2d.scale(scaleFactor, scaleFactor);
				jfreeChart.draw(g2d, new java.awt.Rectangle(0,0,chartWidth, chartHeight));
				g2d.dispose();
				setImage(logicalRect, chart, chartBorder, image);
				} // if
			RenderUtil.growShrinkRectangle(logicalRect);
			renderContext.addElement(logicalRect);
			} 
		catch (Exception ex)
			{
			_Log.warn("Error in chart rendering: " + ex, ex); //$NON-NLS-1$
			}
		} // render
	
	/**
	 * Places the bitmap at the border's position and size in twentieths of a point, with Zoom size
	 * mode, centred both ways, and with links passed through report substitution. Picture names
	 * use the prefix "CCI" and this class's own counter.
	 */
	protected void setImage(Rectangle rectangle, CompositeChart chart,
		java.awt.Rectangle chartBorder, BufferedImage image)
		{
		Image callbackImage = new Image();
	
		callbackImage.setLeft(chartBorder.x);
		callbackImage.setTop(chartBorder.y);
		callbackImage.setWidth(chartBorder.width);
		callbackImage.setHeight(chartBorder.height);
	
		callbackImage.setRaw(chart);
	
		callbackImage.setPicture("CCI" + _ImageId.getAndIncrement()); //$NON-NLS-1$
		callbackImage.setSizeMode("Zoom"); //$NON-NLS-1$
		callbackImage.setHorizontalAlign(Alignment.CENTER.NAME);
		callbackImage.setVerticalAlign(Alignment.CENTER.NAME);
		
		ReportSubstitution replacer = new ReportSubstitution();
		callbackImage.setURL(ArgumentMap.substitute(chart.getURL(), replacer));
		callbackImage.setURLDescription(ArgumentMap.substitute(chart.getURLDescription(), replacer));
		callbackImage.setURLTarget(ArgumentMap.substitute(chart.getURLTarget(), replacer));
	
		callbackImage.setImage(image);

		rectangle.addLogicalElement(callbackImage);
		} // setImage
		
	/**
	 * Selects one sub-plot's rows. sourceName is the section's data source. When the scope names
	 * no source, or that same source, rows come from the current render data: "All" is the whole
	 * table, "Group" is the current group's rows with an inclusive stop (start 3 and stop 7 give 5
	 * rows), and any other range is the current record alone.
	 */
	private static DataTable getDataTable(LogicalRenderContext renderContext, String sourceName, DataScope dataScope)
		throws DataException
		{
		DataTable dataTable = null;
		String tableName = null;
		String dataSource = dataScope.getDataSourceName();
		String dataRange = dataScope.getRange();
		if (StringUtil.isEmpty(dataSource) || dataSource.equals(sourceName))
			{
			Data rsData = renderContext.getData();
			DataTable mainTable = rsData.getDataTable();
			
			if ("All".equals(dataRange)) //$NON-NLS-1$
				{
				dataTable = mainTable;
				}
			else if ("Group".equals(dataRange)) //$NON-NLS-1$
				{
				GroupNode group = rsData.getGroup();
				int start = group.getStart();
				dataTable = mainTable.subTable(start, group.getStop() - start + 1);
				}
			else // record
				{
				dataTable = mainTable.subTable(rsData.getRecordIndex(), 1);
				} // if
			} 
		else
			{
			// A different source is read through the cache manager, which reuses a cache if one
			// exists or loads one with arguments from a DataHolder built on the cache name.
			IDataCacheManager cacheMgr = RenderContainer.get(IDataCacheManager.class);
			IDataCache dataCache = null;
			Object cacheName = cacheMgr.getCacheName(dataSource);
			boolean existingCache = false;
			if (cacheMgr.hasCache(cacheName))
				{
				existingCache = true;
				dataCache = cacheMgr.getCache(cacheName);
				}
			else
				{
				DataHolder dataHolder = new DataHolder((String) cacheName);
				java.util.Map<String, String> args = dataHolder.getProperties();
				dataCache = cacheMgr.loadCache((String) cacheName, args);
				}
	
			// Here "Group" takes the whole cache just as "All" does. Any other range wraps only
			// the cache's current record in a one-row table named after the source.
			if ("All".equals(dataRange) || "Group".equals(dataRange)) //$NON-NLS-1$
				{
				dataTable = DataTable.build(dataCache);
				}
			else // record
				{
				DataRecord[] dataRecords = new DataRecord[] {dataCache.getRecord()};
				dataTable = new DataTable(dataSource, dataCache.getSchema(), dataRecords);
				} // if
	
			// Only a cache loaded by this call that has parameters is removed afterwards, so it is
			// reloaded on the next request; caches that already existed remain.
			if (!existingCache && dataCache.hasParameters())
				{
				cacheMgr.removeCache(cacheName);
				} // if
			} // if
		return dataTable;
		} // getDataTable

	/**
	 * Returns one table per sub-plot, in sub-plot order, each chosen by that sub-plot's own data
	 * scope against the section's data source. The first DataException stops the loop and
	 * propagates to the caller.
	 */
	private static DataTable[] getDataTables(LogicalRenderContext renderContext, CompositeChart chart, com.alvator.chart2.model.CompositeChart chartModel)
			throws DataException
		{
		String sourceName = chart.getChunk().getSection().getDataSource();
		List subPlotList = chartModel.getSubPlotList();
		int size = subPlotList.size();
		DataTable[] dataTables = new DataTable[size];
		for (int i=0; i<size; i++)
			{
			SubPlot subPlot = (SubPlot) subPlotList.get(i);
			dataTables[i] = getDataTable(renderContext, sourceName, subPlot.getDataScope());
			}
		return dataTables;
		} // getDataTables

	/**
	 * Parses the document only when no model is cached: the JDOM output is streamed as SAX events
	 * into CompositeChartSAX, loaded() is called on the built model, and the model is cached on
	 * the element. A parse error is logged and returns null without caching, which makes render
	 * throw.
	 */
	public com.alvator.chart2.model.CompositeChart getChart(CompositeChart chart)
		{
		com.alvator.chart2.model.CompositeChart model = chart.getCachedCompositeChart();
		if (model == null)
			{
			Document document = chart.getDocument();
			CompositeChartSAX chartSAX = new CompositeChartSAX();
			SAXOutputter saxOut = new SAXOutputter(chartSAX);
			try
				{
				saxOut.output(document);
				} 
			catch (JDOMException ex)
				{
				_Log.error("Unable to prepare chart: " + ex, ex); //$NON-NLS-1$
				return null;
				}
			model = (com.alvator.chart2.model.CompositeChart) chartSAX.getObject();
			model.loaded();
			chart.setCachedCompositeChart(model);
			} // if
		return model;
		} // getChart

	/**
	 * Draws the chart into a Batik SVG document at fixed bounds of 400 by 300 units, then streams
	 * it to the file as UTF-8, with the second argument asking Batik to use CSS style attributes.
	 * An IOException, including a file that cannot be opened, is logged and not rethrown. The
	 * writer is closed in the finally block, where it is still null if the file stream was never
	 * created.
	 */
	public static void renderChart(JFreeChart compositeChart, File file)
		{
        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();                    
        org.w3c.dom.Document document = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);                 
        SVGGraphics2D g2 = new SVGGraphics2D(document);                                                 
        Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0, 400, 300); 
		OutputStreamWriter writer = null;
		try
			{		
	        compositeChart.draw(g2, bounds);
			FileOutputStream outputStream = new FileOutputStream(file);
			writer = new OutputStreamWriter(outputStream, "UTF-8");
			g2.stream(writer, true);                    //write SVG file
			} // try
		catch (IOException ioe)
			{
			_Log.error("Unable to write chart SVG: " + ioe, ioe); //$NON-NLS-1$
			} // catch (IOException)
		finally
			{
			FileUtil.close(writer);
			}
		} // renderChart
	
	protected ElxLoggerJ getLog()
		{
		return _Log;
		} // getLog

	/**
	 * Starts at 1000 and is separate from the single-chart counter. It is shared by all instances,
	 * and getAndIncrement keeps the names unique across threads.
	 */
	private static final AtomicInteger _ImageId = new AtomicInteger(1000);
	private static ElxLoggerJ _Log = ElxLoggerJ.getLogger(CompositeChartRenderer.class);
	} // class CompositeChartRenderer
