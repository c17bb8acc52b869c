/*
 * Declares what import storage must provide: writing, clearing and deleting data in named database
 * collections, staging documents in temporary collections and moving them to and from real ones,
 * plus audit and category lookups. Single actions return Tasks, and bulk transfers return
 * Observables of Long.
 */
package ambience.ie.db

import ambience.module.UserDB.User
import com.alvator.mongodb.MongoDB
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

trait ImportDB {
  val mongoDB: MongoDB
  def getCollectionNames(): Task[List[(String, Seq[String])]]
  def createDataset(doc: Document): Task[Unit]
  def deleteData(db: String, collection: String, user: User, id: String): Task[Unit]
  /**
   * Writes return a Long count, while deletes and clears return Unit.
   */
  def writeData(db: String, collection: String, user: User, data: Seq[Document]): Task[Long]
  def clearData(db: String, collection: String): Task[Unit]
  def deleteCollection(db: String, name: String): Task[Unit]
  def writeTempData(collection: String, user: User, data: Seq[Document]): Task[Long]
  def readTempData(collection: String): Observable[Document]
  def deleteTempCollection(name: String): Task[Unit]

  /**
   * Only this direction takes a Document => Document transformer. storeCollectionToTempData copies
   * without one.
   */
  def storeTempDataToCollection(
      db: String,
      collection: String,
      tempCollection: String,
      user: User,
      transformer: Document => Document,
  ): Observable[Long]

  def storeCollectionToTempData(
      db: String,
      collection: String,
      tempCollection: String,
      user: User,
  ): Observable[Long]
  def cleanTempCollections(): Task[Unit]
  def getAuditList(user: User): Task[Seq[Document]]
  def getCategoryList(database: String, collection: String): Task[List[String]]
  def validateCategoryAndName(
      database: String,
      collection: String,
      category: String,
      name: String,
  ): Task[Boolean]
}
