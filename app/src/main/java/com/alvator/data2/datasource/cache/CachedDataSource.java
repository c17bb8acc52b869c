/*
 * Puts a file cache in front of a parent IDataSource, with behaviour chosen by m_Mode. DISABLED
 * forwards each push to the parent, CACHE replays a file under the temp directory until it expires
 * or its schema stops matching, and STAGE rebuilds the file on each push and then replays it.
 * prepareFile resolves the file and seeds m_Timestamp from an existing one, and expired() compares
 * that timestamp with m_Expiry. CacheBuilder writes the file and CacheReader2 reads it; a read
 * failure deletes the file and clears the schema and timestamp, so the next push rebuilds.
 */
package com.alvator.data2.datasource.cache;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CachedDataSource extends AbstractDataSource
{



	// LIFECYCLE

	public CachedDataSource(String name, String filename, IDataSource parent) throws DataException
	{
		m_Name = name;
		m_Filename = filename;
		m_DataSource = parent;
	}



	// PUBLIC METHODS

	// CachedDataSource

	public void setParent(IDataSource parent)
	{
		// Only a different parent invalidates the cache; passing the current one again keeps it.
		if (m_DataSource != parent)
		{
			m_DataSource = parent;
			resetCache();
		}
	}

	public void setMode(Mode mode)
	{
		m_Mode = mode;
	}

	public Mode getMode()
	{
		return m_Mode;
	}

	public void resetCache()
	{
		m_Schema = null;
		m_Timestamp = 0L;
		// m_ResetTime makes prepareFile ignore any file last modified before this reset.
		m_ResetTime = System.currentTimeMillis();
	}

	public IDataSource getParent()
	{
		return m_DataSource;
	}

	public String getFilename()
	{
		return m_Filename;
	}

	// AbstractDataSource

	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public String getType()
	{
		return "Cache";
	}

	public void setExpiry(long expiry)
	{
		m_Expiry = expiry;
	}

	public long getExpiry()
	{
		return m_Expiry;
	}

	@Override
	public List<Parameter> getParameters()
	{
		ArgumentMap map = new ArgumentMap();
		// Parameters are extracted from the filename, which prepareFile later resolves through
		// context.substitute.
		map.extractParameters(m_Filename);
		return map.getParameters();
	}

	// IDataSource

	@Override
	public DataSchema getSchema()
	{
		// if cache is expired, refresh from parent...
		if (m_Schema == null || expired())
			m_Schema = m_DataSource.getSchema();
		return m_Schema;
	}

	@Override
	public void pushTo(PushContext context, DataListener listener)
	{
		// If no mode has been set, m_Mode is null, no branch matches and nothing is pushed.
		if (m_Mode == Mode.DISABLED)
		{
			m_Log.debug("Disabled - bypassing cache");
			m_DataSource.pushTo(context, listener);
		}
		else if (m_Mode == Mode.CACHE)
		{
			if (m_Schema == null) // m_Schema initially null
				m_Schema = m_DataSource.getSchema();
			listener.startData(this);
			prepareFile(context);

			if (expired())
			{
				m_Log.debug("Expired - building cache");
				new CacheBuilder(this, m_File, context, listener);
				m_Timestamp = System.currentTimeMillis();
			}
			else
			{
				m_Log.debug("Reading from cache");
				CacheReader2 reader = null;
				try
				{
					reader = new CacheReader2(this, m_File);
					// A file whose stored schema differs from m_Schema is rebuilt instead of
					// replayed.
					if (reader.getSchema().equals(m_Schema))
					{
						m_Log.debug("Cache schema is consistent: using cache");
						reader.pushTo(context, listener);
						reader.close();
					}
					else
					{
						reader.close();
						m_Log.debug("Cache schema is inconsistent: rebuilding cache");
						new CacheBuilder(this, m_File, context, listener);
						m_Timestamp = System.currentTimeMillis();
					}
				}
				catch (Throwable e)
				{
					if (reader != null)
						try
					{
						reader.close();
					}
					catch (Throwable ignore) {}
					m_Log.error("cache read error: " + e, e);
					m_Log.warn("Error reading from cache. Cache will be deleted");
					if ((m_File != null) ? ! m_File.delete() : false)
						m_Log.warn("Can't delete cache");
					// Zeroing m_Timestamp makes expired() return true, so the next push rebuilds
					// the file.
					m_Schema = null;
					m_Timestamp = 0L;
					throw new RuntimeException("Error reading from cache: " + e, e);
				}
			}
		}
		else if (m_Mode == Mode.STAGE)
		{
			listener.startData(this);
			prepareFile(context);

			m_Log.debug("Staging");
			// The build is given no listener here; records reach the listener only through the
			// CacheReader2 pass below.
			new CacheBuilder(this, m_File, context, null);

			m_Log.debug("Forwarding");
			CacheReader2 reader = null;
			try
			{
				reader = new CacheReader2(this, m_File);
				reader.pushTo(context, listener);
				reader.close();
			}
			catch (Throwable e)
			{
				if (reader != null)
					try
					{
						reader.close();
					}
					catch (Throwable ignore) {}
				m_Log.warn("Error reading from stage. Stage will be deleted");
				m_Log.error("cache read error: " + e, e);
				if (m_File!= null)
					m_File.delete();
				m_Schema = null;
				m_Timestamp = 0L;
				throw new RuntimeException("Error reading from cache: " + e, e);
			}
		}
	}

	// Helpers

	protected boolean expired()
	{
		boolean result;
		// A timestamp of 0 means no cache and always counts as expired, an m_Expiry of 0 means the
		// cache never expires, and otherwise m_Expiry is in seconds. Example: m_Expiry 60 with a
		// cache written 61000 ms ago gives 61000 > 60000, so it has expired.
		if (m_Timestamp == 0L)
			result = true;
		else if (m_Expiry == 0L)
			result = false;
		else
			result =  System.currentTimeMillis() - m_Timestamp > m_Expiry * 1000L;
		m_Log.debug("Expired: " + result);
		return result;
	}



	// PRIVATE METHODS

	private void prepareFile(PushContext context)
	{
		try
		{
			if (StringUtil.notEmpty(m_Filename))
			{
				// A named cache lives in java.io.tmpdir under the name returned by
				// context.substitute, so different contexts can resolve to different files.
				File temp = new File(System.getProperty("java.io.tmpdir"));
				String resolvedName = context.substitute(m_Filename);
				m_Log.debug("Cache filename resolves to " + resolvedName);
				m_File = new File(temp, resolvedName);
			}
			else
			{
				// Without a name, a fresh temp file is created and its name kept in m_Filename, so
				// later pushes resolve to the same file in the temp directory.
				m_File = File.createTempFile("Ensemble", "Cache");
				m_Filename = m_File.getName();
			}
		}
		catch (IOException e)
		{
			m_Log.error("Can't create cache file: " + e, e);
			throw new RuntimeException("Can't create cache file: " + e, e);
		}
		if (m_File.exists() && m_File.length() > 0 && m_File.lastModified() > m_ResetTime)
		{
			m_Log.debug("Existing cache found");
			// A non-empty file on disk written since the last reset takes its age from its
			// modification time, so a cache can last across restarts.
			m_Timestamp = m_File.lastModified();
		}
		else
		{
			m_Log.debug("No existing cache found");
			m_Timestamp = 0L;
		}
	}



	// FIELDS

	private final String m_Name;

	private File m_File;
	private String m_Filename;

	private IDataSource m_DataSource;


	private Mode m_Mode;


	private long m_Expiry;

	private DataSchema m_Schema;
	private long m_Timestamp;
	private long m_ResetTime;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CachedDataSource.class);

}
