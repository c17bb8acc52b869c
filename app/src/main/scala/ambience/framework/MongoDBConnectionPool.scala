/*
 * Opens one MongoClient per configured client, lazily on the first lookup, and exposes that
 * client's databases by id in a single flat map. Client names are not part of the keys.
 */
package ambience.framework

import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.{MongoClient, MongoDatabase}

import scala.util.{Failure, Success, Try}

/**
 * The databases of the configured extra MongoDB servers (MongoDBConfig) by id; one client per
 * server, built on first use.
 */
object MongoDBConnectionPool extends LoggingHelper2 {
  import MongoDBConfig._

  def getPool(name: String): Option[MongoDatabase] = dbcache.get(name)

  def getPoolNames(): Set[String] = dbcache.keySet

  private lazy val dbcache: Map[String, MongoDatabase] =
    // If two clients declare the same database id, toMap keeps the one that comes later in the
    // list.
    MongoDBMap.toList.flatMap { case (name, definition) => buildDefinition(name, definition) }.toMap

  private def buildDefinition(name: String, definition: MongoDBClient): Map[String, MongoDatabase] =
    Try(MongoClient(definition.connectionString)) match {
      case Success(client) =>
        definition.databases.flatMap { case (id, actual) =>
          Try(client.getDatabase(actual)) match {
            case Success(db) => log.info(s"$name: $id->$actual"); Some(id -> db)
            case Failure(ex) => log.error(s"Unable to get MongoDB database $actual: $ex"); None
          }
        }
      // A client that can't be built contributes none of its databases.
      case Failure(ex) =>
        log.error(s"Error building connection pool $name: $ex", ex)
        Map.empty
    }
}
