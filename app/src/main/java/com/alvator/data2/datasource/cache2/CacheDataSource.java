package com.alvator.data2.datasource.cache2;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.RemoteMarker;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.Argument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSource implementation to wrapping another underlying {@link IDataSource} and caching it's results.  The cached
 * data persists in memory for a specified interval.
 */
public final class CacheDataSource extends FileBasedDataSource {

	public static final String TYPE = "Cache2";

	public static final String CACHE_MEMORY = "Memory";
	public static final String CACHE_DB = "DB";
	
	/**
	 * Default constructor.
	 */
	public CacheDataSource() {
	}

	/**
	 * Constructor used by datasource parsing.
	 * <pre>
	 * name is the datasource name
	 * refName is the source datasource name
	 * </pre> 
	 * @param name
	 * @param refName
	 */
	public CacheDataSource(final String name, final String refName) {
		m_Name = name;
		m_DataSourceName = refName;
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getName()
	 */
	@Override
	public String getName() { 
		return m_Name;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getDescription()
	 */
	@Override
	public String getDescription() { 
		return m_Description;
	}

	/**
	 * Sets the name of this datasource.
	 * 
	 * @param name
	 */
	public void setName(final String name) { 
		m_Name = name;
	}

	/**
	 * Sets the description of this datasource.
	 * 
	 * @param description
	 */
	public void setDescription(final String description) { 
		m_Description = description;
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getType()
	 */
	@Override
	public String getType() { 
		return TYPE;
	}

	/**
	 * Sets the length of time that data will be cached, in seconds.  An interval of 0 specifies that the data
	 * will never expire.
	 * 
	 * @param expiryInterval in seconds
	 */
	public void setExpiryInterval(final long expiryInterval) {
		m_ExpiryInterval = expiryInterval;
	}

	/**
	 * Returns the maximum number of seconds that data will be cached before requiring regeneration by
	 * the underlying datasource.  An interval of 0 indicates that the data never expires.
	 * 
	 * @return expiry interval in seconds
	 */
	public long getExpiryInterval() {
		return m_ExpiryInterval;
	}
	
	/**
	 * Sets the cache type. Default value is 'Memory'.
	 * 
	 * @param cacheType
	 */
	public void setCacheType(final String cacheType) {
		this.m_CacheType = cacheType;
	}

	/**
	 * Returns the cache type. Default value is 'Memory'.
	 */
	public String getCacheType() {
		return m_CacheType;
	}
	
	/**
	 * Sets the path and name of the source datasource.
	 * 
	 * @param dataSourceName
	 */
	public void setDataSourceName(final String dataSourceName) {
		m_DataSourceName = dataSourceName;
	}

	/**
	 * Returns the path and name of the source datasource.
	 */
	public String getDataSourceName() {
		return m_DataSourceName;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getParameters()
	 */
	@Override
	public List<Parameter> getParameters() {
		// Parameters are built lazily and discarded whenever the arguments change
		if (m_Parameters == null) {
			buildParameters();
		}
		// Callers get a read-only view; the list is rebuilt after addArgument or
		// removeAllArguments set it to null.
		return Collections.unmodifiableList(m_Parameters);
	}
	
	/**
	 * Builds a list of parameters based on the arguments passing to teh underlying datasource. 
	 */
	private void buildParameters() {
		ArgumentMap map = new ArgumentMap();
		for (final Argument argument : m_Arguments) {
			// Parameters come only from argument values, not names, so an argument with a constant
			// value adds nothing to the memento.
			map.extractParameters(argument.getValue());
		}
		m_Parameters = map.getParameters();
	}
	
	/**
	 * Deletes all arguments from this datasource.  This method should only be called during datasource setup - as
	 * it will cause all existing views to become invalid b y breaking their parameters.
	 */
	public void removeAllArguments() {
		m_Arguments.clear();
		// Setting this to null forces the next getParameters call to rebuild from the new argument
		// list.
		m_Parameters = null;
		setDirty(true);
	}

	/**
	 * Adds an argument to this datasource.  Arguments are provided to the underlying datasource at runtime and are
	 * used to configure it. This method should only be called during datasource setup - as it will cause all existing
	 * views to become invalid by changing their parameters.
	 * @param name
	 * @param value
	 */
	public void addArgument(final String name, final String value) {
		m_Arguments.add(new Argument(name, value));
		m_Parameters = null;
		setDirty(true);
	}
	
	/**
	 * Returns the arguments assigned to this datasource.
	 * @return immutable list of arguments
	 */
	public List<Argument> getArguments() {
		return Collections.unmodifiableList(m_Arguments);
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getSchema()
	 */
	@Override
	public DataSchema getSchema() {
		try {
			if (m_DataSource == null) {
				resolve();
			}
			// The source is resolved at most once and then kept; later changes to the source name
			// take effect only through setDataSource.
			return m_DataSource.getSchema();
		} catch (final Exception exception) {
			m_Log.error("Can't locate datasource schema for " + m_DataSourceName + " : " + exception);
			// On any failure an empty schema is returned instead of an exception, so callers see
			// no columns.
			return new DataSchema(true, new String[0], new DataType[0]);
		}
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#pushTo(com.alvator.data2.PushContext, com.alvator.data2.DataListener)
	 */
	public void pushTo(final PushContext context, final DataListener listener) {
		
		// Do not attempt to locate cache manager in a remote context
		assert Elixir.get(RemoteMarker.class) == null;
		
		// Consult the cache manager to determine if a suitable cache that is consistent with the target schema and
		// is compatible with this datasource can be found for the target path.
		ICacheManager cacheManager = Elixir.get(ICacheManager.class);
		if (cacheManager == null) {
			throw new RuntimeException("ICacheManager unavailable in this context");
		}
		
		// Derive the cache path from the path of this datasource.
		String cachePath = getAdapter(ICachedFile.class).getFileObject().getPathString();
		
		// Resolve the underlying datasource and locate the cache using the path and schema.  If we 
		// can't find the cache then we have to fall back to fetching the data from the source.
		if (m_DataSource == null) {
			resolve();
		}
		DataSchema schema = m_DataSource.getSchema();
		
		// The memento holds the current values of every parameter the arguments refer to, so two
		// calls with different parameter values never share one cached table.
		String memento = defineMemento(context);
		// A cache is reused only if it has not expired, its schema equals the source's current
		// schema, and its memento matches this call exactly.
		ICache cache = cacheManager.getCache(cachePath, schema, memento);
		if (cache != null) {
			// Cache located - fetch the data from the cache and return immediately
			cache.pushTo(context, listener);
		} else {
			// Cache not located - fetch data from the underlying datasource (providing a context based entirely
			// on our arguments).  In this case, we let the datasource substitution take place under the caller's
			// context.
			Map<String, String> subContextMap = new HashMap<String, String>();
			for (final Argument argument : m_Arguments) {
				// Argument values are substituted under the caller's context before they become
				// the sub-context seen by the source, so the cached table reflects the values in
				// force at this call.
				subContextMap.put(argument.getName(), context.substitute(argument.getValue()));
			}
			// The sub-context holds only the argument names mapped to their substituted values,
			// added on top of the caller's context.
			PushContext subContext = context.subContext(subContextMap);
			
			// Cache the data according to the specified cache type
			DataTable dataTable = DataTable.build(subContext, m_DataSource);
			// An interval of 0 stores expiry time 0, which MemoryCache treats as never expiring.
			// Otherwise seconds are converted to an absolute time in milliseconds, e.g. 60 seconds
			// gives now + 60000.
			long expiryTime = (m_ExpiryInterval == 0) ? 0 : (System.currentTimeMillis() + (m_ExpiryInterval * 1000));

			cache = null;
			// Only the Memory type builds a cache. Any other value, including DB or null, falls
			// through to a direct push from the source.
			if (CacheDataSource.CACHE_MEMORY.equals(m_CacheType)) {
				cache = new MemoryCache(cachePath, expiryTime, dataTable, memento);
			}
			// TODO DB caches not yet implemented
			
			// Fetch data from the cache of the cache type was understood
			if (cache != null) {
				// The cache is registered before the push, so later calls can find it even if
				// pushing to this listener fails.
				cacheManager.addCache(cache);
				cache.pushTo(subContext, listener);
			} else {
				m_Log.info("No cache type recognised - bypassing cache");
				// This bypass pushes with the sub-context, so the arguments are applied on this path.
				m_DataSource.pushTo(subContext, listener);
			}
		}
	}
	
	/**
	 * Returns the underlying datasource.
	 * 
	 * @return {@link IDataSource}
	 */
	protected IDataSource getDataSource() {
		if (m_DataSource == null) {
			resolve();
		}
		return m_DataSource;
	}
	
	/**
	 * Sets the underlying datasource.
	 * 
	 * @param dataSource
	 */
	protected void setDataSource(final IDataSource dataSource) {
		m_DataSource = dataSource;
	}
	
	/**
	 * Resolves the underlying datasource.
	 */
	protected void resolve() {
		DataSourceManager dataSourceManager = Elixir.get(DataSourceManager.class);
		// A missing DataSourceManager causes a NullPointerException here. If the name is not
		// found, m_DataSource may stay null and fail at first use.
		m_DataSource = dataSourceManager.getDataSource(dataSourceManager, m_DataSourceName);
	}
	
	/**
	 * Defines a memento that can be used to determine whether any cached data can be re-used.
	 * 
	 * @param context
	 * @return memento built from the sorted parameter names and their values
	 */
	protected String defineMemento(final PushContext context) {
		// Get parameter names and sort so that creation of the memento is always based on a predictable domain
		List<String> names = new ArrayList<String>();
		for (final Parameter parameter : getParameters()) {
			names.add(parameter.getName());
		}
		// Sorting makes the memento independent of parameter order. For example, parameters b=2
		// and a=1 always give "(a=1)(b=2)".
		Collections.sort(names);
		
		StringBuilder builder = new StringBuilder();
		for (final String name : names) {
			// A parameter with no value in the context is appended as whatever getParameter
			// returns, such as "null", and that becomes part of the key.
			builder.append('(').append(name).append('=').append(context.getParameter(name)).append(')');
		}
		return builder.toString();
	}
	
	/**
	 * Defines the arguments of this datasource.
	 */
	protected List<Argument> m_Arguments = new ArrayList<Argument>();
	
	/**
	 * The name of the path and name of the source datasource.
	 */
	protected String m_DataSourceName;
	
	/**
	 * The name of this datasource.
	 */
	protected String m_Name;
	
	/**
	 * The description of this datasource.
	 */
	protected String m_Description;
	
	/**
	 * The underlying datasource.
	 */
	protected IDataSource m_DataSource;
	
	/**
	 * The expiry interval in seconds, or zero to indicate that the data never expires.
	 */
	protected long m_ExpiryInterval;
	
	/**
	 * The cache type. Default value is 'Memory'.
	 */
	protected String m_CacheType = CacheDataSource.CACHE_MEMORY;
	
	/**
	 * The list of parameters that are passed on to the underlying datasource arguments.
	 */
	protected List<Parameter> m_Parameters;
		
	/**
	 * Logging support.
	 */
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CacheDataSource.class);
}
