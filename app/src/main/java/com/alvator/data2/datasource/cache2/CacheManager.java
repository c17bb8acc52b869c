package com.alvator.data2.datasource.cache2;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataSchema;
import com.alvator.repository.RMLRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache manager that keeps the caches of each cache path. Although a thread is
 * used to remove expired caches, this is not intended to be used as a scheduling mechanism  - we are only
 * looking to clear out the cache in a 'time' window - not strictly after the 'exact' wait period.
 */
public final class CacheManager extends Thread implements ICacheManager {

	/**
	 * Constructor. The new thread is started automatically and will continue until the VM is terminated (as it
	 * is marked as a daemon).
	 */
	public CacheManager() {
		super("CacheManager");
		setDaemon(true);
		// The thread starts inside the constructor and runs removeExpired straight away, using the
		// default five-minute interval until setExpiryInterval is called.
		start();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#resetCache(java.lang.String)
	 */
	public synchronized void resetCache(final String cachePath) {
		m_Log.debug("Reset cachePath: " + cachePath);
		m_CacheMap.remove(cachePath);
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#setExpiryInterval(long)
	 */
	public void setExpiryInterval(final long ei) {
		// The value is the sleep time in milliseconds between scans and is independent of the
		// per-cache expiry. It must be at least one second.
		if (ei < 1000) {
			throw new IllegalArgumentException("Interval too small (<1000ms)");
		}
		m_ExpiryInterval = ei;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#getCache(java.lang.String, com.alvator.data2.DataSchema, java.lang.String)
	 */
	public synchronized ICache getCache(final String cachePath, final DataSchema targetSchema,
	                                    final String memento) {
		
		List<ICache> caches = m_CacheMap.get(cachePath);
		if (caches == null) {
			// No caches at all for this path
			return null;
		}
		
		List<ICache> expiredCaches = new ArrayList<ICache>();
		ICache usableCache = null;
		for (final ICache cache : caches) {
			if (cache.hasExpired()) {
				m_Log.debug("Removing expired cache during lookup: " + cache);
				expiredCaches.add(cache);
			} else if (!cache.isConsistent(targetSchema)) {
				m_Log.debug("Removing cache with inconsistent schema: " + cache);
				expiredCaches.add(cache);
			} else if (cache.isConsistent(memento)) {
				m_Log.debug("Cache found: " + cache);
				usableCache = cache;
			}
		}
		
		// Tidy the collection as we go - can't remove during iteration
		caches.removeAll(expiredCaches);
		
		return usableCache;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#addCache(com.alvator.data2.datasource.cache2.ICache)
	 */
	public synchronized void addCache(final ICache cache) {
		m_Log.debug("Adding cache: " + cache);
		String key = cache.getCachePath();
		List<ICache> caches = m_CacheMap.get(key);
		if (caches == null) {
			caches = new ArrayList<ICache>();
			m_CacheMap.put(key, caches);
		}
		caches.add(cache);
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#removeCache(com.alvator.data2.datasource.cache2.ICache)
	 */
	public synchronized void removeCache(final ICache cache) {
		m_Log.debug("Removing cache: " + cache);
		String key = cache.getCachePath();
		List<ICache> caches = m_CacheMap.get(key);
		if (caches != null) {
			caches.remove(cache);
		}
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICacheManager#removeExpired()
	 */
	public synchronized void removeExpired() {
		m_Log.debug("Starting regular scan for expired caches");
		RMLRepository repository = Elixir.get(RMLRepository.class);
		List<ICache> expiredCaches = new ArrayList<ICache>();
		// All methods are synchronized on this object, so lookups block while a scan runs,
		// including the repository checks.
		for (final List<ICache> caches : m_CacheMap.values()) {
			
			// Prescan for expired entries - can't tidy collection as we iterate over it
			for (final ICache cache : caches) {
				if (cache.hasExpired()) {
					m_Log.debug("Removing expired cache: " + cache);
					expiredCaches.add(cache);
				} else {
					// Caches whose file no longer exists in the repository are removed as well
					if (repository.getFileJ(cache.getCachePath()) == null) {
						m_Log.debug("Removing deleted cache: " + cache);
						expiredCaches.add(cache);
					}
				}
			}
			
			// Perform bulk removal
			caches.removeAll(expiredCaches);
			expiredCaches.clear();
		}
		m_Log.debug("Regular scan completed");
	}

	/**
	 * Periodically removes expired caches.
	 */
	@Override
	public void run() {
		while (true) {
			removeExpired();
			try {
				sleep(m_ExpiryInterval);
			} catch (final InterruptedException exception) {
				m_Log.warn("sleep interrupted");
			}
		}
	}
	
	/**
	 * Current set of caches
	 */
	private final Map<String, List<ICache>> m_CacheMap = new HashMap<String, List<ICache>>();
	
	/**
	 * Default expiry interval is 5 mins.
	 */
	private long m_ExpiryInterval = EXPIRY_INTERVAL;
	
	/**
	 * Support for logging facility
	 */
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CacheManager.class);

	/**
	 * Default expiry interval of 5 minutes.
	 */
	public static final long EXPIRY_INTERVAL = 300000;	
}
