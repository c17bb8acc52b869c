/*
 * Keeps MongoDB database handles in a concurrent map keyed by alias. prestartPools fills the map
 * from MongoDBConfig.MongoDBMap, with one MongoClient per definition and each of its databases
 * stored under its alias. getPool and getCollectionNames only read this map, so they find nothing
 * until prestartPools has run. Build errors are logged, not thrown.
 */
package ambience.etl.mongodb

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{RichMongoDatabase, enrichDatabase}
import monix.eval.Task
import org.mongodb.scala.{MongoClient, MongoDatabase}

import scala.collection.concurrent
import scala.jdk.CollectionConverters.ConcurrentMapHasAsScala
import scala.util.{Failure, Success, Try}

object ConnectionPool extends LoggingHelper2 {

  import MongoDBConfig._

  private val dbcache: concurrent.Map[String, MongoDatabase] = new java.util.concurrent.ConcurrentHashMap[String, MongoDatabase]().asScala

  def getPoolNames(): Set[String] = {

    log.info(s"getPoolNames returns ${dbcache.keySet.toSet}")
    dbcache.keySet.toSet
  }

  def prestartPools(): Unit = {

    if (MongoDBMap.isEmpty) {
      log.warn(s"No MongoDB pools defined")
    }
    for ((key, defn) <- MongoDBMap) {
      buildDefinition(key, defn)
    }
  }

  def getPool(name: String): Option[MongoDatabase] = {

    dbcache.get(name)
  }

  def getCollectionNames(name: String): Task[Set[String]] = {

    getPool(name) match {
      case Some(db) => db.listCollectionNamesO().toListL.map(l => l.toSet)
      case None =>
        log.warn(s"MongoDB database not found: $name. Got [${getPoolNames().toList.sorted.mkString(",")}]")
        // An unknown alias gives an empty set instead of a failed Task, so callers cannot tell it
        // apart from a database that has no collections.
        Task.now(Set.empty)
    }
  }

  private def buildDefinition(name: String, definition: MongoDBClient): Unit = {

    try {
      log.info(s"Building $name")
      val client = MongoClient(definition.connectionString)
      log.info(s"Client $name created")

      definition.databases foreach {
        case (id, actual) ⇒
          Try {
            client.getDatabase(actual)
          } match {
            case Success(db) ⇒
              log.info(s"$name: $id->$actual")
              // All definitions share one alias namespace, so a repeated alias replaces the handle
              // stored earlier.
              dbcache.+=(id -> db)
            case Failure(ex) ⇒
              log.error(s"Unable to get MongoDB database $actual: $ex")
          }
      }
    } catch {
      // The error is caught here so that one bad definition does not stop prestartPools from
      // building the rest.
      case ex: Exception ⇒ log.error(s"Error building connection pool $name: $ex", ex)
    }
  }
}
