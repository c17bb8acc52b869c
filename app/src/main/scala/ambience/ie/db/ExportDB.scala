/*
 * Declares what export storage must provide: result limits, a map from names to databases,
 * collection names for each database, and a stream of documents for an ExportInfo.
 */
package ambience.ie.db

import ambience.exportdata.ExportInfo
import com.alvator.mongodb.MongoDB
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.collection.immutable.Document

trait ExportDB {
  val mongoDB: MongoDB
  def DefaultLimit: Int
  def ChoicesLimit: Int
  def DatabaseMap: Map[String, MongoDatabase]
  def getCollectionNames(): Task[List[(String, Seq[String])]]
  def getAggregate(info: ExportInfo): Observable[Document]
}
