package com.alvator.data2.datasource.cache2;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.PushContext;

/**
 * In memory cache implementation.
 */
public class MemoryCache implements ICache {

	// Member fields
	private final String m_CachePath;
	private final long m_Expiry;
	private final DataTable m_DataTable;
	private final String m_Memento;

	/**
	 * Constructor for in memory cache.
	 */
	public MemoryCache(final String cachePath, final long expiry, final DataTable dataTable, final String memento) {
		assert cachePath != null;
		assert expiry >= 0;
		assert dataTable != null;
		assert memento != null;

		// Initialise internal fields
		m_CachePath = cachePath;
		m_Expiry = expiry;
		m_DataTable = dataTable;
		m_Memento = memento;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICache#getCachePath()
	 */
	@Override
	public String getCachePath() {
		return m_CachePath;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICache#hasExpired()
	 */
	public boolean hasExpired() {
		if (m_Expiry == 0) {
			return false;
		} else {
			// Expiry is an absolute wall-clock time in milliseconds, so a system clock change
			// moves it; 0 means the entry never expires.
			return (System.currentTimeMillis() > m_Expiry);
		}
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICache#isConsistent(com.alvator.data2.DataSchema)
	 */
	@Override
	public boolean isConsistent(final DataSchema targetSchema) {
		// The stored table's own schema is compared, so any change in the source schema
		// invalidates the entry.
		return m_DataTable.getSchema().equals(targetSchema);
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICache#isConsistent(java.lang.String)
	 */
	@Override
	public boolean isConsistent(final String targetMemento) {
		return m_Memento.equals(targetMemento);
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.cache2.ICache#pushTo(com.alvator.data2.PushContext,
	 * com.alvator.data2.DataListener)
	 */
	@Override
	public void pushTo(final PushContext context, final DataListener listener) {
		// Send the cached data to the listener - no new context required
		m_DataTable.pushTo(context, listener);
	}
	
	/**
	 * Returns the memento prepared for this cached.
	 * 
	 * @return memento
	 */
	public String getMemento() {
		return m_Memento;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This string is used in the manager's debug log messages.
		return m_CachePath + ":" + m_Memento;
	}
}
