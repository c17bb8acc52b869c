/*
 * Runs one named DataStore of a composite data source. getDataSource looks the source up through
 * the DataSourceManager and checks that it is a CompositeDataSource. generate then finds the store
 * by name and passes the source, the store and this runtime's PushContext to DSUtil.generate.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.ensemble.ds.DSUtil;

import java.util.Collection;

public class EnsembleRuntime
{
	/**
	 * With no context supplied, a fresh DefaultPushContext is used for every generate call on this
	 * runtime.
	 */
	public EnsembleRuntime(DataSourceManager dsm)
	{
		m_DSM = dsm;
		
		m_PushContext = new DefaultPushContext();
	}
	
	public EnsembleRuntime(DataSourceManager dsm, PushContext pushContext)
	{
		m_DSM = dsm;
		m_PushContext = pushContext;
	}

	public CompositeDataSource getDataSource(String name)
	throws DataException
	{
		IDataSource ids = m_DSM.getDataSource(m_DSM, name); 
		
		if (ids == null)
		{
            throw new DataException("CompositeDataSource "+name+" not found");
		}
		if (!(ids instanceof CompositeDataSource))
		{
            throw new DataException(name + " is not a CompositeDataSource, it is a "+ids.getType());
		}
		return (CompositeDataSource)ids;
	}
	
	public void generate(CompositeDataSource ds, String dsName)
	throws DataException
	{
		DataStore ds_store = getDataStore(ds, dsName);
		if (ds_store == null)
		{
            throw new DataException("Store name "+dsName+" not found");
		}
		DSUtil.generate(ds, m_PushContext, ds_store);
	}
	
	/**
	 * Linear scan that returns the first store whose name matches, or null so that generate can
	 * report the missing name.
	 */
	private DataStore getDataStore(CompositeDataSource ds, String dsName)
	{
		Collection<DataStore> data_stores = ds.getDataStores();
		for (DataStore ds_store : data_stores)
		{
			if (dsName.equals(ds_store.getName()))
			{
				return ds_store;
			}
		}
		return null;
	}
	
	private DataSourceManager	m_DSM;
	private PushContext m_PushContext;
}
