package com.alvator.data2.datasource.jdbc;

import ambience.api.JDBCConnectionPools;

import com.alvator.arch.Elixir;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.PushContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where a JDBC source gets its connection from.
 */
public abstract class JDBCConnector
{
	/**
	 * A new connection; the caller closes it.
	 */
	public abstract Connection getConnection(PushContext context) throws SQLException;

	/**
	 * Names the connection for messages; may hold ${...} parameters.
	 */
	public abstract String getDescription();

	/**
	 * Adds the parameters the connection settings use.
	 */
	public abstract void extractParameters(ArgumentMap map);

	/**
	 * A connection from one of the server's named JDBC connection pools.
	 */
	public static class Pool extends JDBCConnector
	{
		public String name = "";

		/**
		 * The pool name; may hold ${...} parameters.
		 */
		public String pool = "";

		/**
		 * The connection-pool-timeout of the definition.
		 */
		public long timeout;

		@Override
		public Connection getConnection(PushContext context) throws SQLException
		{
			JDBCConnectionPools pools = Elixir.get(JDBCConnectionPools.class);
			return pools.getConnectionJ(context.substitute(pool));
		}

		@Override
		public String getDescription()
		{
			return "pool " + pool;
		}

		@Override
		public void extractParameters(ArgumentMap map)
		{
			map.extractParameters(pool);
		}
	}
}
