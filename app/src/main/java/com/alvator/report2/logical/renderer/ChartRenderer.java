/*
 * Renders a report chart element as an image inside a clipped rectangle on the logical page. The
 * raw chart's XML document is parsed once into a chart model, which is cached on the element. A
 * data table is then picked either from the current render data or from a separately loaded data
 * cache, turned into a dataset, and given to a renderer chosen for the model, which produces a
 * JFreeChart. render paints that chart into a bitmap sized from the element's border and
 * resolution, and setImage wraps the bitmap as an image element. buildChart runs the same model,
 * data and renderer steps under a privileged action and returns the chart without painting it.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.data.ChartDataFactory;
import com.alvator.chart2.model.ChartSAX;
import com.alvator.chart2.renderer.AbstractChartRenderer;
import com.alvator.chart2.renderer.ChartRenderFactory;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.output.SAXOutputter;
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
import com.alvator.report2.raw.model.Chart;
import com.alvator.report2.raw.model.RawModelElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfree.chart.JFreeChart;

public class ChartRenderer extends BasicLogicalRenderer
	{
	/**
	 * An invisible chart adds nothing. If the model cannot be parsed, the method returns before
	 * the rectangle is added. A failure while building or painting is only logged, and the
	 * rectangle is still added, without an image.
	 */
	public void render(LogicalRenderContext renderContext, RawModelElement element)
		throws RenderException
		{
		Chart chart = (Chart) element;
		if (chart.isVisible())
			{
			Rectangle logicalRect = buildRect(chart);
			logicalRect.setCurvedClip(true);
			logicalRect.setPaddedClip(true);

			com.alvator.chart2.model.Chart model = getChartModel(chart);
			if (model == null)
				{
				return;
				}
				
			AbstractChartRenderer renderer = ChartRenderFactory.getRenderer(model);
			try
				{
				JFreeChart jfchart = renderer.getChart(
					renderContext, ChartDataFactory.getDatasetHolder(
					getDataTable(renderContext, chart), model));
				
				//Note that chartBorder is in twentieths of a point, not pixels!
				java.awt.Rectangle chartBorder = getInsetBorder(chart);
				
				// Dividing twentieths of a point by 20 gives whole points, truncated; for example
				// a width of 2890 becomes 144 points.
				int chartWidth  = chartBorder.width / 20;
				int chartHeight = chartBorder.height / 20;
				
				// A point is 1/72 inch, so resolution over 72 maps points to pixels: at 144 dpi
				// the factor is 2, and a 144-point width becomes a 288-pixel image.
				double factor = chart.getImageResolution() / 72.0;
				
				int imageWidth  = (int) (chartWidth  * factor);
				int imageHeight = (int) (chartHeight * factor);
				
				// A border narrower than one point, or a zero resolution, gives a zero size, which
				// BufferedImage does not accept. In that case no image is made and the rectangle
				// stays empty.
				if (imageWidth > 0 && imageHeight > 0)
					{
					BufferedImage image = new BufferedImage(
						imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = (Graphics2D) image.getGraphics();
					Color background = model.getBackgroundColor();
					// The background is filled before scaling so that it covers the whole pixel
					// area; with no background colour the new ARGB image stays transparent.
					if (background != null)
						{
						g2d.setColor(background);
						g2d.fill(new java.awt.Rectangle(0, 0, imageWidth, imageHeight));
						}
						
					// After scaling, the chart is drawn in point units and the graphics context
					// enlarges it to the image's pixel size.
					g2d.scale(factor, factor);
					jfchart.draw(g2d, new java.awt.Rectangle(0,0,chartWidth, chartHeight));
					g2d.dispose();
	
					setImage(logicalRect, chart, chartBorder, image);
					} // if
				} 
			catch (Exception ex)
				{
				_Log.warn("Error in chart rendering: " + ex, ex); //$NON-NLS-1$
				}
	
			RenderUtil.growShrinkRectangle(logicalRect);
			renderContext.addElement(logicalRect);
			} // if
		} // render
	
	/**
	 * Picks which rows feed the chart. When the chart names no data source, or the same one as its
	 * section, rows come from the current render data: "All" is the whole table, "Group" is the
	 * rows of the current group, and any other range is the current record only. Otherwise the
	 * named source is read through the data cache manager.
	 */
	private static DataTable getDataTable(LogicalRenderContext renderContext, Chart chart)
		throws DataException
		{
		DataTable dataTable = null;
		String dataSource = chart.getDataSource();
		String dataRange = chart.getDataRange();
		
		String chunkSource = chart.getChunk().getSection().getDataSource();
		if (StringUtil.isEmpty(dataSource) || dataSource.equals(chunkSource))
			{
			Data renderData = renderContext.getData();
	
			if ("All".equals(dataRange)) //$NON-NLS-1$
				{
				dataTable = renderData.getDataTable();
				}
			else if ("Group".equals(dataRange)) //$NON-NLS-1$
				{
				DataTable mainDataTable = renderData.getDataTable();
				GroupNode group = renderData.getGroup();
				int start  = group.getStart();
				// The group's stop index is inclusive: start 5 and stop 9 give a length of 5.
				int length = group.getStop() - start + 1;
				dataTable = mainDataTable.subTable(start, length);
				}
			else
				{
				dataTable = renderData.getDataTable().subTable(
					renderData.getRecordIndex(), 1);
				}
			} 
		else //Section did not contain DS...cant subTable, need a new cache
			{
			IDataCacheManager cacheMgr = RenderContainer.get(IDataCacheManager.class);
			Object cacheName = cacheMgr.getCacheName(dataSource);
			IDataCache cache = null;
			boolean existingCache = false;
	
			// An existing cache is reused; otherwise one is loaded under the cache name, with
			// arguments taken from a DataHolder built on that name.
			if (cacheMgr.hasCache(cacheName))
				{
				existingCache = true;
				cache = cacheMgr.getCache(cacheName);
				}
			else
				{
				DataHolder dataHolder = new DataHolder((String) cacheName);
				java.util.Map<String, String> args = dataHolder.getProperties();
				cache = cacheMgr.loadCache((String) cacheName, args);
				}
	
			// With a separate source, "Group" takes the whole cache just as "All" does, and any
			// other range wraps only the cache's current record in a one-row table.
			if ("All".equals(dataRange) || "Group".equals(dataRange)) //$NON-NLS-1$
				{
				dataTable = DataTable.build(cache);
				}
			else
				{
				DataRecord[] array = new DataRecord[] {cache.getRecord()};
				dataTable = new DataTable(dataSource, cache.getSchema(), array);
				}
	
			// A cache loaded by this call that has parameters is removed once the table is built,
			// so the next call loads it again. Caches that already existed are left in place.
			if (!existingCache && cache.hasParameters())
				{
				cacheMgr.removeCache(cacheName);
				}
			} // if
		return dataTable;
		} // getDataTable

	/**
	 * Runs model lookup, data selection and chart building inside a privileged action. It returns
	 * null when the model cannot be parsed or when any step throws; the exception is logged.
	 */
	public static JFreeChart buildChart(final LogicalRenderContext renderContext, final Chart chart)
		{
		return AccessController.doPrivileged(new PrivilegedAction<JFreeChart>()
			{
			public JFreeChart run()
				{
				com.alvator.chart2.model.Chart model = getChartModel(chart);
				if (model != null)
					{
					try
						{
						AbstractChartRenderer renderer = ChartRenderFactory.getRenderer(model);
						DatasetHolder datasetHolder = ChartDataFactory.getDatasetHolder(
							getDataTable(renderContext, chart), model);
			
						return renderer.getChart(renderContext, datasetHolder);
						} 
					catch (Exception ex)
						{
						_Log.error("Error building chart: " + ex, ex); //$NON-NLS-1$
						return null;
						}
					}
				else
					{
					return null;
					}
				}
			});		
		} // buildChart
	
	/**
	 * Parses the raw chart's document only on first use: the JDOM document is streamed as SAX
	 * events into ChartSAX, which builds the model, and loaded() is called before the model is
	 * cached on the element. A parse failure returns null without caching, so a later call tries
	 * again.
	 */
	public static com.alvator.chart2.model.Chart getChartModel(Chart chart)
		{
		com.alvator.chart2.model.Chart model = chart.getCachedChart();
		if (model == null)
			{
			Document document = chart.getDocument();
			ChartSAX chartSAX = new ChartSAX();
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
			model = (com.alvator.chart2.model.Chart) chartSAX.getObject();
			model.loaded();
			chart.setCachedChart(model);
			} // if
		return model;
		} // getChartModel
	
	/**
	 * Places the image at the border's position and size, in twentieths of a point, with Zoom size
	 * mode and centred both ways. The link URL, description and target are passed through report
	 * substitution first.
	 */
	protected void setImage(Rectangle rectangle, Chart chart,
		java.awt.Rectangle chartBorder, BufferedImage image)
		{
		Image callbackImage = new Image();
	
		callbackImage.setLeft(chartBorder.x);
		callbackImage.setTop(chartBorder.y);
		callbackImage.setWidth(chartBorder.width);
		callbackImage.setHeight(chartBorder.height);
	
		callbackImage.setRaw(chart);
	
		// The picture name takes its number from a static counter that every instance of this
		// class shares, and the counter is read and advanced atomically.
		callbackImage.setPicture("CallbackImage" + _ImageId.getAndIncrement()); //$NON-NLS-1$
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
		
	protected ElxLoggerJ getLog()
		{
		return _Log;
		} // getLog
	
	private static final AtomicInteger _ImageId = new AtomicInteger(1);
	private static ElxLoggerJ _Log = ElxLoggerJ.getLogger(ChartRenderer.class);
	} // class ChartRenderer
