/*
 * Holds a Hikari data source and optional catalog, schema and table patterns, and exposes
 * borrowing a connection as Monix tasks.
 */
package ambience.etl.jdbc

import java.sql.Connection

import com.zaxxer.hikari.HikariDataSource
import monix.eval.Task

final case class HikariPool(
    ds: HikariDataSource,
    optCatalogPattern: Option[String],
    optSchemaPattern: Option[String],
    optTablePattern: Option[String]) {
  def getConnectionT: Task[Connection] = Task(ds.getConnection)

  def closeConnectionT(connection: Connection): Task[Unit] = Task(connection.close())

  /**
   * bracket runs the close after fn's task completes, fails or is cancelled, which returns the
   * connection to the pool.
   */
  def use[T](fn: Connection => Task[T]): Task[T] =
    getConnectionT.bracket(fn)(connection => closeConnectionT(connection))
}
