package ambience.workflow.management

import ambience.workflow.management.MongoDBConfig.MongoDBClient
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.RichMongoDatabase
import monix.eval.Task
import org.mongodb.scala._

import scala.util.{Failure, Success, Try}

/** For looking up Mongo databases from an in-memory repository.
 */

object ConnectionPool extends LoggingHelper2 {
  /**
   * Returns the set of available connection pool names.
   */
  def getPoolNames() = {
    log.info(s"getPoolNames returns ${dbcache.keySet.toSet}")
    dbcache.keySet.toSet
  }

  /**
   * Returns either the named connection pool, or nothing if the named pool is invalid.
   * @param name Name of the pool to retrieve.
   * @return     The corresponding MongoDatabase in Some, or None.
   */
  def getPool(name: String): Option[MongoDatabase] =
    dbcache.get(name)

  /**
   * Returns the set of all collection names in the named connection pool.
   * @param name Name of the connection pool to search.
   * @return     Collection names.
   */
  def getCollectionNames(name: String): Task[Set[String]] = {
    val pool = getPool(name)
    pool match {
      case Some(db) =>
        new RichMongoDatabase(db).listCollectionNamesO().toListL.map(_.toSet)
          .onErrorRecover {
            // Any failure gives an empty set, the same result as a pool with no collections.
            case x =>
              log.error(s"Can't load collections from $db: $x")
              Set[String]()
          }
      case None =>
        log.warn(s"MongoDB database not found: $name. Got [${getPoolNames().toList.sorted.mkString(",")}]")
        Task.now(Set[String]())
    }
  }

  /** Client databases cache. */
  private lazy val dbcache: Map[String, MongoDatabase] =
    // Built once, on first use, so later configuration changes are not seen. Ids from every client
    // share one map; if two clients use the same id, the later entry replaces the earlier one.
    MongoDBConfig.MongoDBMap.flatMap((buildDefinition _).tupled)

  /*
   * Builds out the definition recorded in the configuration as a map of MongoDB databases.
   * Database ids are the keys to the map.
   */
  private def buildDefinition(name: String, definition: MongoDBClient): Map[String, MongoDatabase] = {
    try {
      log.info(s"Building $name")
      val client = MongoClient(definition.connectionString)
      log.info(s"Client $name created")
      definition.databases.flatMap {
        case (id, actual) =>
          // A database that fails drops only its own id; this client's other ids are kept.
          Try(client.getDatabase(actual)) match {
            case Success(db) =>
              log.info(s"$name: $id->$actual")
              Some(id -> db)
            case Failure(ex) =>
              log.error(s"Unable to get MongoDB database $actual: $ex")
              None
          }
      }
    }
    catch {
      // A client that cannot be built adds no entries, so the other pools still load.
      case ex: Exception =>
        log.error(s"Error building connection pool $name: $ex", ex)
        Map()
    }
  }

}
