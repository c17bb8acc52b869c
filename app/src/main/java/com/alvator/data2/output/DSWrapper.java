/*
 * Presents an IDataStore as an IDataSource. Only the name and the adapter lookup go to the store;
 * the description and schema are null, parameters are empty, the type is "DataStore", and pushTo
 * always throws.
 */
package com.alvator.data2.output;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.Collections;
import java.util.List;

public class DSWrapper implements IDataSource
{
	public DSWrapper (IDataStore store)
	{
		m_Store = store;
	}

	/**
	 * The stores shown answer IDataSource with a new DSWrapper, so asking a wrapper for
	 * IDataSource yields another wrapper.
	 */
	public <T> T getAdapter (Class<T> clazz)
	{
		return (m_Store.getAdapter (clazz));
	}

	public String getDescription () {return (null);}

	public String getName () {return (m_Store.getName ());}

	public List<Parameter> getParameters () {return (Collections.emptyList ());}

	public DataSchema getSchema () {return (null);}

	public String getType () {return ("DataStore");}

	public void pushTo (PushContext ctx, DataListener dl)
	{
		throw (new UnsupportedOperationException ("DataStores do not support pushTo"));
	}

	private final IDataStore m_Store;
}
