package com.alvator.report2.logical;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.NullDataSource;
import com.alvator.data2.datasource.filter.FilteredDataSource;
import com.alvator.data2.datasource.filter.FilteredDefinition;
import com.alvator.report2.logical.renderer.BasicLogicalRenderer;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.Filter;

import java.util.HashMap;
import java.util.Map;

public class DataHolder 
{
	/**
	 * Construct an empty DataHolder
	 */
	public DataHolder()
	{
	}
	
	/**
	 * Prepare for future resolution. 
	 * @param name a DataSource name
	 */
	public DataHolder(String name)
	{
		// Only the name is stored here; resolve() must be called once a RenderStack is current.
		m_DataSourceName = name;
	}
	
	/**
	 * Resolve DataSourceName in a RenderStack that is set.
	 */
	public void resolve()
	{
		if (StringUtil.notEmpty(m_DataSourceName))
		{
			// Properties are built even when the lookup fails and m_DataSource is null.
			m_DataSource = RenderStack.current().getDataSource(m_DataSourceName);
			if (m_DataSource == null)
				m_Log.warn("DataSource \"" + m_DataSourceName + "\" not found");
			BasicLogicalRenderer.buildProperties(this);
		}
	}
	
	/**
	 * Construct a DataHolder using an existing DataSource model
	 * @param dataSource the DataSource model
	 */
	public DataHolder(DataSource dataSource)
	{
		m_DataSource = dataSource;
		if (m_DataSource != null)
			BasicLogicalRenderer.buildProperties(this);
	}
	
	/**
	 * Construct a DataHolder using a pre-existing IDataSource.
	 * @param iDataSource the live data source
	 */
	public DataHolder(IDataSource iDataSource)
	{
		m_IDataSource = iDataSource;
	}
	
	/**
	 * Return the DataSource model. You can request that the DataSource 
	 * model be filled by calling getIDataSource.
	 * @return the DataSource model, or null if none is set
	 */
	public DataSource getDataSource()
	{
		return m_DataSource;
	}
	
	/**
	 * Set the DataSource model. Any existing IDataSource is replaced with 
	 * null. You can request that the DataSource model be filled by calling 
	 * getIDataSource.
	 * @param dataSource the DataSource model.
	 */
	public void setDataSource(DataSource dataSource)
	{
		m_DataSource = dataSource;
		// The cached live source is dropped so the next getIDataSource call rebuilds it from the
		// new model.
		m_IDataSource = null;
		// Old properties are cleared so none from the previous model remain.
		m_Properties.clear();
		if (m_DataSource != null)
			BasicLogicalRenderer.buildProperties(this);
	}
	
	/**
	 * Set the DataSource by name. The DataSource model is found in the RenderStack
	 * that is set. You can request that the DataSource model be filled by calling
	 * getIDataSource.
	 * @param name the DataSource name.
	 */
	public void setDataSource(String name)
	{
		// A live source from the previous model and its properties are cleared; one given without a
		// model (constructor or setIDataSource, e.g. a sub report's master cache) is kept.
		if (m_DataSource != null)
		{
			m_IDataSource = null;
			m_Properties.clear();
		}
		if (StringUtil.notEmpty(name))
		{
			m_DataSource = RenderStack.current().getDataSource(name);
			if (m_DataSource == null)
				m_Log.warn("DataSource \"" + name + "\" not found");
			BasicLogicalRenderer.buildProperties(this);
		}
		else
			m_DataSource = null;
	}
	
	/**
	 * @param dataSource
	 * @return a FilteredDataSource, if m_DataSource has filters to be applied,
	 * 	  otherwise, the dataSource parameter is returned unchanged
	 */
	private IDataSource getFilterDataSource(IDataSource dataSource)
	{
		// Only called when m_DataSource is non-null, from getIDataSource.
		int filterCount = m_DataSource.getFilterCount();
		if (filterCount > 0)
		{
			String name = m_DataSource.getDataSourceName() + ".filtered";
			FilteredDataSource filteredDataSource = new FilteredDataSource(name, dataSource);
			for (int i = 0; i < filterCount; i ++)
			{
				Filter filter = m_DataSource.getFilter(i);
				// Disabled filters are skipped, but a wrapper is still made whenever any filter is
				// defined, even if every filter is disabled.
				if (filter.isEnabled())
					filteredDataSource.addFilter(FilteredDefinition.getFilter(
							filter.getField(), filter.getWhen(), filter.getValue()));
			}
			return filteredDataSource;
		}
		else
			return dataSource;	// No filters, return the original datasource
	}
	
	/**
	 * Obtain a live IDataSource ready to use. The IDataSource
	 * is retrieved directly if originally set into this DataHolder
	 * by setIDataSource(). Otherwise, the DataSource model is
	 * resolved and used to fill an IDataSource using the name
	 * from the model's DataSourceName.
	 * @return the live IDataSource ready to use
	 */
	public IDataSource getIDataSource() throws DataException 
	{
		// The live source is built once and cached; later calls return the same object until a
		// setter clears or replaces it.
		if (m_IDataSource == null)
		{
			// With no model or an empty source name, a new NullDataSource is returned on each call
			// and nothing is cached.
			if (m_DataSource == null)
				return new NullDataSource();
			
			String dataSourceName = m_DataSource.getDataSourceName();
			if (!StringUtil.notEmpty(dataSourceName))
				return new NullDataSource();

			DataSourceManager mgr = Elixir.get(DataSourceManager.class);
			m_IDataSource = mgr.getDataSource(mgr, dataSourceName);
			if (m_IDataSource == null)
			{
				m_Log.warn("Datasource " + dataSourceName + " is not found, using NullDataSource");
				// The NullDataSource fallback is cached, so a source added to the manager later is
				// not picked up by this holder.
				m_IDataSource = new NullDataSource();
			}
			else
				m_IDataSource = getFilterDataSource(m_IDataSource);
		}
		return m_IDataSource;
	}
	
	/**
	 * Sets a live IDataSource for this DataHolder. Whatever
	 * the DataSource model defines for the DataSourceName is
	 * irrelevant - it is replaced by this parameter
	 * @param iDataSource the live IDataSource to use
	 */
	public void setIDataSource(IDataSource iDataSource)
	{
		m_IDataSource = iDataSource;
	}
	
	/**
	 * Add properties
	 * @param properties a Property Map
	 */
	public void addProperties(Map<String, String> properties)
	{
		// Entries in the given map overwrite existing properties with the same keys.
		m_Properties.putAll(properties);
	}
	
	public boolean containsKey(String name)
	{
		return m_Properties.containsKey(name);
	}
	
	public void put(String name, String value)
	{
		m_Properties.put(name, value);
	}

	public Map<String,String> getProperties()
	{
		// The map itself is returned, so changes made by callers change this holder's properties.
		return m_Properties;
	}
	
	public String getDataSourceName()
	{
		// Returns the model's name, not its DataSourceName, and gives an empty string when no
		// model is set.
		if (m_DataSource == null)
			return "";
		else
			return m_DataSource.getName();
	}
	
	public boolean isTabulate()
	{
		if (m_DataSource == null)
			return false;
		else
			return m_DataSource.isTabulate();
	}
	
	private Map<String,String> m_Properties = new HashMap<String,String>();
	private String m_DataSourceName;
	private DataSource m_DataSource;
	private IDataSource m_IDataSource;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataHolder.class);
}
