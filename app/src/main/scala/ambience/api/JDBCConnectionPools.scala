package ambience.api

import java.sql.{Connection, SQLException}

/**
 * The named JDBC connection pools of the server, as the data engine reaches them (through Elixir).
 */
trait JDBCConnectionPools {

  /**
   * A connection from the pool at path (the pool name); the caller closes it, which returns it to
   * the pool.
   */
  @throws[SQLException]
  def getConnectionJ(path: String): Connection
}
