package ambience.etl.jdbc

import java.sql.{Connection, SQLException}

import ambience.api.JDBCConnectionPools

/** The data engine's JDBC pools: the ETL's pools (`elixir.data.jdbc.connection-pool`), by name. */
class JDBCConnectionPoolsAPI extends JDBCConnectionPools {
  def getConnectionJ(path: String): Connection =
    ConnectionPool.getPool(path).map(_.ds.getConnection).getOrElse(throw new SQLException(s"No connection pool $path"))
}
