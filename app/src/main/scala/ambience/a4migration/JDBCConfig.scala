/*
 * Reads, once at object initialisation, the keys under the connection-pool "definition" section of
 * the system configuration and keeps them as the set of valid pool names.
 */
package ambience
package a4migration

import com.alvator.arch.{Elixir, SystemConfig}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object JDBCConfig {

  private val systemConfig = Elixir.get[SystemConfig]

  /**
   * For example, "orders-table-pattern" is reserved and is not treated as a pool name.
   */
  def isReserved(s: String): Boolean = {
    s.endsWith("-catalog-pattern") || s.endsWith("-schema-pattern") || s.endsWith("-table-pattern")
  }

  private val jdbcPoolConfig: Config = systemConfig.config.getConfig("elixir.data.jdbc.connection-pool")
  val ConnectionPoolNames: Set[String] =
    jdbcPoolConfig
      .getObject("definition")
      .keySet()
      .asScala
      .flatMap(key => if (isReserved(key)) None else Some(key))
      .toSet

}
