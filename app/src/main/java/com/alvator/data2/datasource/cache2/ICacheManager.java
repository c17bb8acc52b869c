package com.alvator.data2.datasource.cache2;

import com.alvator.data2.DataSchema;

/**
 * Defines a cache manager. The cache manager is responsible for looking uo a cache and expiring caches.
 */
public interface ICacheManager {

	/**
	 * Resets teh specified cache.
	 * 
	 * @param cachePath
	 */
	void resetCache(String cachePath);
	
	/**
	 * Sets the expiry interval for the cache.
	 * 
	 * @param interval
	 */
	void setExpiryInterval(long interval);
	
	/**
	 * Returns the cache for the specified schema and memento.
	 * 
	 * @param cachePath
	 * @param targetSchema
	 * @param memento
	 * @return {@link ICache}
	 */
	ICache getCache(String cachePath, DataSchema targetSchema, String memento);
	
	/**
	 * Adds a new cache to the cache collection.
	 * 
	 * @param cache
	 */
	void addCache(ICache cache);
	
	/**
	 * Removes a cache from the cache collection. 
	 * 
	 * @param cache
	 */
	void removeCache(ICache cache);
	
	/**
	 * Removes any expired cache entries. 
	 */
	void removeExpired();
}
