/*
 * Adapts a report map element to the map view so the map can be filled from report data. The view
 * takes its fill column, key column and substitution values from the element and the report
 * substitution. getDataSource hands back the table chosen by getDataTable: either from a separate
 * data cache, when the element names its own data source, or from the rows currently being
 * rendered, narrowed to all rows, the current group or the current record.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.map.model.MapFile;
import com.alvator.map.panel.MapView;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.data.IDataCache;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.raw.model.MapElement;

import java.awt.Rectangle;

public 	class ReportMapView extends MapView
	{
	public ReportMapView(LogicalRenderContext context, MapElement element, MapFile mapFile, ReportSubstitution subst)
		{
		super(mapFile);
		this.m_Context = context;
		this.m_Map = element;
		this.m_Substitution = subst;
		}

	@Override
	protected String getFillDataColumn()
		{
		return m_Map.getDataColumn();
		}
		
	@Override
	protected int getDataPrimaryKeyIndex()
		{
		// Stays -1 while the inherited m_Table is null, so callers must cope with a missing key
		// column.
		int index = -1;
		if (m_Table != null)
			{
			index = m_Table.getSchema().getColumnIndex(m_Map.getDataKey());
			}
		return index;
		}
		
	@Override
	protected IDataSource getDataSource() throws DataException
		{
		return getDataTable(m_Context, m_Map);
		}
		
	@Override
	public String getValue(String name, String defaultValue)
		{
		return m_Substitution.getValue(name, defaultValue);
		}

	public Rectangle getPlotRect()
		{
		return m_PlotView.getRectangle();
		}

	private static DataTable getDataTable(LogicalRenderContext context, MapElement element) throws DataException
		{
		DataTable dataTable = null;
		String chunkDS = element.getDataSource();
		String dataRange = element.getDataRange();
		String sectionDS = element.getChunk().getSection().getDataSource();
		// The cache path is taken only when the element names a data source that differs from its
		// section's; an empty or matching name falls through to the data already bound to the
		// render context.
		if (StringUtil.isEmpty(chunkDS) == false && chunkDS.equals(sectionDS) == false)
			{
			IDataCacheManager cm = RenderContainer.get(IDataCacheManager.class);
			Object name = cm.getCacheName(chunkDS);
			IDataCache cache = null;
			boolean cacheExisted = false;
			if (cm.hasCache(name))
				{
				cache = cm.getCache(name);
				cacheExisted = true;
				}
			else 
				{
				DataHolder ds = new DataHolder((String)name);
				cache = cm.loadCache((String)name, ds.getProperties());
				}
			// Both All and Group take the whole cache; any other range gives a one-row table
			// holding the cache's current record.
			if ("All".equals(dataRange) || "Group".equals(dataRange))
				{
				dataTable = DataTable.build(cache);
				}
			else // record
				{
				dataTable = new DataTable(chunkDS, cache.getSchema(), new DataRecord[]{cache.getRecord()});
				}
			// A cache loaded just for this call is removed again when it has parameters, while a
			// cache that was already present stays in the manager.
			if (cacheExisted == false && cache.hasParameters())
				{
				cm.removeCache(name);
				}
			}
		else // data from the chunk level
			{
			// get for all / for group / for data item
			Data data = context.getData();
			if ("All".equals(dataRange))
				{
				dataTable = data.getDataTable();
				}
			else if ("Group".equals(dataRange))
				{
				DataTable dt = data.getDataTable();
				GroupNode gn = data.getGroup();
				// Group bounds are inclusive: a group with start 4 and stop 7 yields subTable(4,
				// 4), which holds rows 4 to 7.
				int start = gn.getStart();
				dataTable = dt.subTable(start, gn.getStop() - start + 1);
				}
			else // record
				{
				dataTable = data.getDataTable().subTable(data.getRecordIndex(), 1);
				}
			}
		return dataTable;
		}

	private MapElement m_Map;
	private LogicalRenderContext m_Context;
	private ReportSubstitution m_Substitution;
	}
