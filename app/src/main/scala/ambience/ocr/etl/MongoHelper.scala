/*
 * Gives access to MongoDB collections: two lazily opened collection wrappers on the database taken
 * from Elixir, and a lookup that opens any named collection through its database's connection
 * pool.
 */
package ambience.ocr.etl

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}

object MongoHelper extends LoggingHelper2 {

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]

  lazy val formsCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("Forms"))

  lazy val workflowsCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("Workflows"))

  /**
   * Wraps the pool's collection after logging its full namespace; a missing pool for the database
   * name throws a RuntimeException instead of returning empty.
   */
  def getCollection(database: String, collection: String): RichMongoCollection = {
    ConnectionPool.getPool(database).map(_.getCollection(collection)) match {
      case Some(cltn) =>
        log.info(s"getCollection($database,$collection) => ${cltn.namespace.getFullName}")
        new RichMongoCollection(cltn)
      case None =>
        val msg = s"Unable to getCollection($database,$collection): ConnectionPool does not exist"
        log.error(msg)
        throw new RuntimeException(msg)
    }
  }

}
