/*
 * Implements ExportDB on MongoDB. A database is looked up first in MongoDBConnectionPool and
 * otherwise taken from the client. DatabaseMap is built once, on first use, from the configured
 * export database names. getCollectionNames and getAggregate both return lazy Monix values over
 * the driver's reactive publishers, so nothing queries MongoDB until the Task or Observable runs.
 */
package ambience.ie.db

import ambience.exportdata.ExportInfo
import ambience.framework.MongoDBConnectionPool
import ambience.ie.exportdata.FilterManager
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.MongoDB
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Aggregates.`match`
import org.mongodb.scala.{MongoCollection, MongoDatabase}
import scala.jdk.CollectionConverters._

class ExportMongoDB(val mongoDB: MongoDB) extends ExportDB with LoggingHelper2 {
  lazy val usersDB: MongoCollection[Document] = mongoDB.admin.getCollection("Users")

  // Throws on first access if the config option is missing
  lazy val DefaultLimit: Int = mongoDB.sysConfig.config.getInt("ambience.export.analysis.limit")
  lazy val ChoicesLimit: Int = mongoDB.sysConfig.config.getInt("ambience.export.choices.limit")

  /**
   * Built on first access, and each name is resolved through getDatabase. If a name appears twice
   * in the config, toMap keeps only its last pair.
   */
  lazy val DatabaseMap: Map[String, MongoDatabase] = {
    val datasetsDbNames: List[String] = mongoDB.sysConfig.config
      .getStringList("ambience.export.databases")
      .asScala
      .toList
    datasetsDbNames.map(name => name -> getDatabase(name)).toMap
  }

  /**
   * Task.sequence runs the listing for each database one after another and keeps DatabaseMap's
   * iteration order in the result.
   */
  def getCollectionNames(): Task[List[(String, Seq[String])]] = {
    val fs = DatabaseMap.map { case (name, db) =>
      for {
        names <- Observable.fromReactivePublisher(db.listCollectionNames()).toListL
      } yield (name, names)
    }.toList
    Task.sequence(fs)
  }

  def getAggregate(info: ExportInfo): Observable[Document] = {
    // With no filters, the whole collection is streamed with a plain find. Otherwise the filters
    // become a single $match stage in an aggregation pipeline.
    if (info.filters.isEmpty) {
      val col: MongoCollection[Document] = getCollection(info.database, info.collection)
      Observable.fromReactivePublisher(col.find())
    } else {
      val bson = `match`(FilterManager.buildFilter(info.filters))
      val fs = List(bson)
      val col: MongoCollection[Document] = getCollection(info.database, info.collection)
      Observable.fromReactivePublisher(col.aggregate(fs))
    }
  }

  def getCollection(db: String, collection: String): MongoCollection[Document] =
    getDatabase(db).getCollection(collection)

  /**
   * getOrElse takes its argument by name, so the client is asked for the database only when the
   * pool returns None.
   */
  def getDatabase(db: String): MongoDatabase = MongoDBConnectionPool
    .getPool(db)
    .getOrElse(mongoDB.mongoClient.getDatabase(db))

}

object ExportMongoDB {
  final case class Database(name: String, collections: Seq[String])
}
