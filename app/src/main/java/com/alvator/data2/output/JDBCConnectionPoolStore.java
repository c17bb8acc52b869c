package com.alvator.data2.output;

import ambience.api.JDBCConnectionPools;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class JDBCConnectionPoolStore extends BaseJDBCDataStore
{
	@Override
	public List<Parameter> getParameters ()
	{
		// Nothing is extracted, so this store always reports no parameters; the pool path is used
		// as given, without substitution.
		ArgumentMap pomap = new ArgumentMap ();
		
		return (pomap.getParameters ());
	}

	@Override
	public ElxLoggerJ getLog ()
	{
		return m_Log;
	}

	@Override
	protected Connection openConnection ()
	{
		try
		{
			JDBCConnectionPools pools = Elixir.get (JDBCConnectionPools.class);
			// The connection is taken from a pool looked up by path; autocommit is switched off
			// only when requested, otherwise the pool setting is kept.
			m_Connection = pools.getConnectionJ (m_Path);
			if (!m_AutoCommit)
				m_Connection.setAutoCommit (false);
		}
		catch (SQLException e)
		{
			throw (new RuntimeException ("Connection Pool Store unable to open connection, SQLException:" + e.getMessage (), e));
		}
		
		return (m_Connection);
	}
	
	/**
	 * Returns a reference to the specified interface class
	 * 
	 * @param <T> the interface class type
	 * @param clazz the class reference of the typed interface
	 */
	
	public <T> T getAdapter (Class<T> clazz)
	{
		if (clazz == IDataSource.class)
			return (clazz.cast (new DSWrapper (this)));
		else
			return (null);
	}
	
	public String getFileURL() {
		return m_Path;
	}
	

	/**
	 * Sets the path of the connection pool to obtain connections from.
	 */
	
	public void setFileURL(String path) {
		this.m_Path = path;
	}

	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (JDBCConnectionPoolStore.class);
	
	private String m_Path;
	
}
