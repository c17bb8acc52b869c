/*
 * Reads each client under `elixir.data.mongodb` once, on first use, keyed by the client's config
 * key. Each gives its connection string and a map from database id to actual database name.
 */
package ambience.framework

import com.alvator.arch.{Crypt, Elixir, LoggingHelper2}
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

/**
 * The extra MongoDB servers data may live on: `elixir.data.mongodb.<client>` with a
 * `connectionString` and `database { <id> = <actual name> }`.
 */
object MongoDBConfig extends LoggingHelper2 {
  final case class MongoDBClient(connectionString: String, databases: Map[String, String])

  lazy val MongoDBMap: Map[String, MongoDBClient] = {
    val config = Elixir.get[Config]
    if (!config.hasPath("elixir.data.mongodb")) Map.empty
    else {
      val all = config.getConfig("elixir.data.mongodb")
      all.root.keySet.asScala.toList.flatMap { key =>
        Try {
          val definition = all.getConfig(key)
          // The stored connection string is passed through Crypt.encPrefixDecrypt before use.
          val connectionString = Crypt.encPrefixDecrypt(definition.getString("connectionString"))
          val dbc = definition.getConfig("database")
          val map = dbc.root.keySet.asScala.map(id => id -> dbc.getString(id)).toMap
          key -> MongoDBClient(connectionString, map)
        }.recoverWith { case ex =>
          log.error(s"Can't load elixir.data.mongodb definition $key: $ex")
          Failure(ex)
        }.toOption
      }.toMap
    }
  }
}
