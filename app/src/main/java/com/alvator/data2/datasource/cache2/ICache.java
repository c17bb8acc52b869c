package com.alvator.data2.datasource.cache2;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * Cache to hold a local copy of data that would otherwise be supplied by an upstream data source on 
 * each invocation.
 */
public interface ICache {

	/**
	 * Whether or not the contents of this cache are correct according to the supplied target schema.
	 * 
	 * @param targetSchema the schema whose consistency is to be checked
	 * @return true when the corresponding cache is based on the specified target schema
	 */
	public boolean isConsistent(DataSchema targetSchema);
	
	/**
	 * Whether or not the contents of this cache are correct according to the supplied memento
	 * (holding any required arguments).
	 * 
	 * @param targetMemento the memento whose consistency is to be checked
	 * @return true when the corresponding cache is based on the specified target memento
	 */
	public boolean isConsistent(String targetMemento);

	/**
	 * Returns the path of the primary datasource for this cache.
	 * 
	 * @return cache path
	 */
	String getCachePath();
	
	/**
	 * Whether or not the data within this cache has expired.
	 * @return true if expired
	 */
	boolean hasExpired();

	/**
	 * Data is retrieved from the local cache and pushed to the listener.
	 * @param context 
	 * @param listener
	 */
	void pushTo(PushContext context, DataListener listener);
}
