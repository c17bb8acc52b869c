/*
 * Keeps a registry of Hikari connection pools, keyed by the pool names configured in JDBCConfig.
 * resetPool builds a pool asynchronously on the global scheduler, stores it in a concurrent cache
 * and closes any pool it replaces. prestartPools does this for every configured name in sorted
 * order. getPool returns None both for names never built and for builds that failed. A read right
 * after a reset may still see the old pool or nothing, because the build is fire-and-forget.
 */
package ambience.etl.jdbc

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import com.alvator.arch.LoggingHelper2
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import monix.eval.Task
import monix.execution.Scheduler

/** Registry of Hikari DataSource pools. One pool is built using one set of
  * properties.
  */
object ConnectionPool extends LoggingHelper2 {
  import ambience.etl.jdbc.JDBCConfig._

  /**
   * A None value records a failed build, so a failed reset still replaces and closes an earlier
   * working pool.
   */
  private val cache = new java.util.concurrent.ConcurrentHashMap[String, Option[HikariPool]]().asScala

  // === Public =======

  /** List the name of all configured pools */
  def getPoolNames(): Set[String] = ConnectionPoolMap.keySet

  /** Pre-start all configured pools, individually */
  def prestartPools(): Unit =
    ConnectionPoolMap.keySet
      .toList
      .sorted
      .foreach(resetPool)

  /** Access the named pool, if it exists */
  def getPool(name: String): Option[HikariPool] = synchronized {
    cache.get(name)
      .flatten
  }

  /** Reset the named pool */
  def resetPool(name: String): Unit =
    buildPool(name)
      .map(pool => cache.put(name, pool).flatten.foreach(_.ds.close()))
      .runAsyncAndForget(Scheduler.global)

  // === Non-public =======

  private def buildPool(name: String): Task[Option[HikariPool]] =
    if (ConnectionPoolImplementation != "hikari") {
      log.error(s"Unknown connection pool implementation: ${JDBCConfig.ConnectionPoolImplementation}")
      Task.now(None)
    } else {
      // This try only catches failures raised before the Task runs; data source construction
      // errors are caught by the Try inside the mapped Task.
      try {
        log.info(s"Building $name")
        ConnectionPoolMap.get(name) match {
          case Some(poolConfig) => prepareProperties(poolConfig.properties).map { props =>
            val hconfig           = new HikariConfig(props)
            Try(HikariPool(
                new HikariDataSource(hconfig)
              , poolConfig.optCatalogPattern
              , poolConfig.optSchemaPattern
              , poolConfig.optTablePattern)) match {
              case Success(pool) => Some(pool)
              case Failure(ex) =>
                log.error(s"Cannot build pool $name: $ex")
                None
            }
          }

          case None =>
            log.error(s"No connection-pool defined for $name")
            Task.now(None)
        }
      } catch { case ex: Exception =>
        log.error(s"Error loading connection pool $name: $ex", ex)
        Task.now(None)
      }
    }
}
