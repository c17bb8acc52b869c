/*
 * Builds MongoDBMap once, when the object is first used, from the elixir.data.mongodb block. Each
 * child key becomes an entry holding the decrypted connection string and its
 * alias-to-database-name map. A definition that fails to parse is logged and dropped, so the map
 * keeps only the readable ones.
 */
package ambience.etl.mongodb

import com.alvator.arch.{Crypt, Elixir, LoggingHelper2, SystemConfig}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

/** MongoDB configuration
  */
object MongoDBConfig extends LoggingHelper2 {

  private val systemConfig = Elixir.get[SystemConfig]
  private val dataConfig = systemConfig.config.getConfig("elixir.data")

  case class MongoDBClient(connectionString: String, databases: Map[String, String]) // key -> actual

  val MongoDBMap: Map[String, MongoDBClient] = {

    val all = dataConfig.getConfig("mongodb")
    dataConfig.getObject("mongodb").keySet.asScala.flatMap { key ⇒

      Try {
        val definition = all.getConfig(key)
        val connectionString = Crypt.encPrefixDecrypt(definition.getString("connectionString"))

        val dbc = definition.getConfig("database")
        val map = definition.getObject("database").keySet().asScala.map {
          dbname ⇒
            dbname -> dbc.getString(dbname)
        }.toMap

        // For example, a child main with database { reports = "rep" } yields main ->
        // MongoDBClient(conn, Map(reports -> rep)).
        key -> MongoDBClient(connectionString, map)
      }.recoverWith {
        case ex ⇒
          log.error(s"Can't load elixir.data.mongodb definition: $ex")
          Failure(ex)
      }.toOption
    }.toMap
  }
}
