/*
 * Lazily reads elixir.data.mongodb from the system configuration into a map from each child key to
 * its connection string, passed through Crypt.encPrefixDecrypt, and its database entries.
 */
package ambience.workflow.management

import com.alvator.arch.{Crypt, Elixir, SystemConfig}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object MongoDBConfig {
  lazy private val systemConfig = Elixir.get[SystemConfig]
  lazy private val dataConfig   = systemConfig.config.getConfig("elixir.data")

  case class MongoDBClient(connectionString: String, databases: Map[String, String])

  lazy val MongoDBMap: Map[String, MongoDBClient] = {
    val all = dataConfig.getConfig("mongodb")
    // Keys are the top-level children, so each must itself be an object or getConfig throws.
    dataConfig.getObject("mongodb").keySet().asScala.map { key =>
      val definition = all.getConfig(key)
      val connectionString = Crypt.encPrefixDecrypt(definition.getString("connectionString"))
      val databases = {
        val dbc = definition.getConfig("database")
        // For example, database { main = "orders" } yields Map("main" -> "orders").
        definition.getObject("database").keySet().asScala.map(dbname => dbname -> dbc.getString(dbname)).toMap
      }
      (key -> MongoDBClient(connectionString, databases))
    }.toMap
  }
}
