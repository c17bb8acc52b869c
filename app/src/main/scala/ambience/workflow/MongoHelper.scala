/*
 * Supplies Mongo collections wrapped as RichMongoCollection: three fixed ones built lazily from
 * Elixir's MongoDB, and any named collection from the database ConnectionPool holds, which throws
 * when no pool exists.
 */
package ambience.workflow

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import ambience.workflow.management.ConnectionPool
import org.mongodb.scala.MongoDatabase

object MongoHelper extends LoggingHelper2 {
  /**
   * Lazy, so Elixir is asked only when a collection is first used; all three collections below
   * share this instance.
   */
  lazy val mongoDB     = Elixir.get[MongoDB]
  lazy val chainsetDB  = new RichMongoCollection(mongoDB.database getCollection "ChainSets")
  lazy val identitiesDB= new RichMongoCollection(mongoDB.database getCollection "Identities")
  lazy val workflowDB  = new RichMongoCollection(mongoDB.database getCollection "Workflows")

  def getCollection(database: String, collection: String): RichMongoCollection = {
    ConnectionPool.getPool(database)
      .map((db: MongoDatabase) => db getCollection collection) match {
      case Some(cltn) =>
        log.info(s"getCollection($database,$collection) => ${cltn.namespace.getFullName}")
        new RichMongoCollection(cltn)

      // Logs before throwing, so an unknown database name surfaces as a RuntimeException, never as
      // a null collection.
      case None =>
        val msg = s"Unable to getCollection($database,$collection): ConnectionPool does not exist"
        log.error(msg)
        throw new RuntimeException(msg)
    }
  }
}
