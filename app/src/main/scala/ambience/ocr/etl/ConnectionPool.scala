/*
 * Lazily builds one map from database ids to MongoDB database handles, one client per configured
 * definition, and serves lookups and collection listings from it. Build errors are logged and
 * dropped, so a failed id later shows up as None or an empty set.
 */
package ambience.ocr
package etl

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoDatabase
import org.mongodb.scala.{MongoClient, MongoDatabase}

import scala.util.{Failure, Success, Try}
import ambience.framework.MongoDBConfig.MongoDBClient
import monix.eval.Task

object ConnectionPool extends LoggingHelper2 {

  import ambience.framework.MongoDBConfig._

  def getPoolNames(): Set[String] = {
    log.info(s"getPoolNames returns ${dbcache.keySet.toSet}")
    dbcache.keySet.toSet
  }

  def getPool(name: String): Option[MongoDatabase] = dbcache.get(name)

  /**
   * Streams the collection names through the Task and collects them into a set.
   */
  def getCollectionNames(name: String): Task[Set[String]] = getPool(name) match {
    case Some(db) =>
      new RichMongoDatabase(db).listCollectionNamesO()
        .toListL
        .map(_.toSet)
    // An unknown name yields an empty set, not a failure, and logs the known names.
    case None => log.warn(s"MongoDB database not found: $name. Got [${getPoolNames().toList.sorted.mkString(",")}]")
      Task.now(Set[String]())
  }

  /**
   * Lazy, so clients are only created on first access.
   */
  private lazy val dbcache =
    MongoDBMap.flatMap(pair => buildDefinition(pair._1, pair._2))

  private def buildDefinition(name: String, definition: MongoDBClient) = {
    try {
      log.info(s"Building $name")

      val client = MongoClient(definition.connectionString); log.info(s"Client $name created")

      // Keys each handle by its id, not its real database name, so callers look it up by id.
      definition.databases.flatMap {
        case (id, actual) => Try(client.getDatabase(actual)) match {
          case Success(db) => log.info(s"$name: $id->$actual"); Some(id -> db)
          case Failure(ex) => log.error(s"Unable to get MongoDB database $actual: $ex"); None
        }
      }
    } catch {
      // A failure here leaves this definition with no ids.
      case ex: Exception => log.error(s"Error building connection pool $name: $ex", ex); Map[String, MongoDatabase]()
    }
  }
}
