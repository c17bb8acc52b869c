/*
 * Implements ImportDB on MongoDB: it writes imported documents into configured databases, stages
 * them in a temporary database, and reads the import audit log. Staging goes through temp
 * collections. storeCollectionToTempData and storeTempDataToCollection stream a whole collection
 * across in batches of up to bufferSize documents. Imported documents are found again through
 * their _metadata fields, and temp collections whose name dates are more than a week old are
 * dropped. getDatabase resolves every database name, trying the connection pool first and the
 * client second.
 */
package ambience.ie.db

import ambience.framework.MongoDBConnectionPool
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{FindOptions, MongoDB, MongoDBAuditAppender, RichMongoCollection, RichMongoDatabase}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDocument, BsonObjectId}
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Projections, Sorts}

import java.time.LocalDate
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*
import scala.util.Try

class ImportMongoDB(val mongoDB: MongoDB) extends ImportDB with LoggingHelper2 {

  /**
   * Lazy, so the collection handle is created only on first use.
   */
  lazy val datasetsDB: RichMongoCollection =
    RichMongoCollection(mongoDB.database.getCollection("Datasets"))

  lazy val usersDB: RichMongoCollection = RichMongoCollection(mongoDB.admin.getCollection("Users"))

  lazy val tempDB: RichMongoDatabase               = RichMongoDatabase(mongoDB.temp)
  lazy val logsDB: RichMongoDatabase               = RichMongoDatabase(mongoDB.logs)
  /**
   * Upper bound on documents per insert batch in the two streaming copy methods.
   */
  lazy val bufferSize: Int                         = 10000

  /**
   * Built once, on first access, from the configured name list. Each name is resolved through
   * getDatabase, and duplicate names collapse to one map entry.
   */
  lazy val DatabaseMap: Map[String, MongoDatabase] =
    mongoDB.sysConfig.config.getStringList("ambience.import.databases").asScala.toList
      .map(name => name -> getDatabase(name))
      .toMap

  /**
   * A failure listing one database is logged and turned into an empty name list for it. This keeps
   * the other databases' results and stops one error from failing the whole Task.
   */
  override def getCollectionNames(): Task[List[(String, Seq[String])]] = {
    val fs = DatabaseMap.map { case (name, db) =>
      RichMongoDatabase(db).listCollectionNamesO().toListL
        .map(names => (name, names))
        .onErrorRecover { case error =>
          log.error(s"Can't load collections from $db: $error")
          (name, Nil) }
    }.toList

    Task.sequence(fs)
  }

  override def createDataset(doc: Document): Task[Unit] =
    datasetsDB.insertOneT(doc).map(_ => ())

  override def deleteData(db: String, collection: String, user: User, importItemId: String): Task[Unit] = {
    log.info(s"Deleting from DB:$db, Collection:$collection metadata.id = $importItemId")
    val col = getCollection(db, collection)

    // Removes only documents whose _metadata.importItemId equals the given id. Other imports in
    // the same collection are left intact.
    col.deleteManyT(metadata(importItemId)).map { result =>
      val delCnt = result.getDeletedCount
      log.info(s"Deleted $delCnt Documents")
    }
  }

  override def writeData(db: String, collection: String, user: User, data: Seq[Document]): Task[Long] = {
    val col = getCollection(db, collection)
    col.insertManyT(data).map { _ =>
      log.info(s"${data.size} Documents written to DB:$db, Collection $collection")
      // The returned count is the size of the input sequence, not a count reported back by the
      // driver.
      data.size.toLong
    }
  }

  override def deleteCollection(db: String, name: String): Task[Unit] = {
    log.info(s"Deleted collection: $name db:$db")
    val cltn = RichMongoCollection(getDatabase(db).getCollection(name))
    cltn.dropT()
  }

  override def clearData(db: String, collection: String): Task[Unit] =
    // An empty filter matches every document. The collection itself stays, unlike in
    // deleteCollection.
    getCollection(db, collection).deleteManyT(new BsonDocument()).map { res =>
      log.info(s"Deleted ${res.getDeletedCount} documents from db:$db, collection:$collection")
    }

  override def writeTempData(collection: String, user: User, data: Seq[Document]): Task[Long] = {
    log.info(s"Writing to Temp DB, Collection $collection")
    val col = getTempCollection(collection)
    col.insertManyT(data).map { _ =>
      log.info(s"${data.size} Documents written to Temp DB, Collection $collection")
      data.size.toLong
    }
  }

  override def readTempData(collection: String): Observable[Document] = {
    val col = getTempCollection(collection)
    col.findO()
  }

  override def deleteTempCollection(name: String): Task[Unit] = {
    log.info(s"Deleted temp collection $name")
    val cltn = RichMongoCollection(mongoDB.temp.getCollection(name))
    cltn.dropT()
  }

  override def storeCollectionToTempData(db: String, collection: String, tempCollection: String, user: User): Observable[Long] = {
    log.info(s"Store collection $collection to $tempCollection data")
    val tempCol = getTempCollection(tempCollection)

    // Buffers flush every 10 seconds or at bufferSize documents, whichever comes first. Empty
    // timed flushes are dropped so no insert runs for them. Batches are inserted one after
    // another, and sum emits a single total once the source completes. For example, 25000
    // documents give batches of 10000, 10000 and 5000, and the stream emits 25000.
    getCollection(db, collection).findO()
      .bufferTimedAndCounted(10.second, bufferSize)
      .filter(_.nonEmpty)
      .flatMap { docs =>
        Observable.fromTask(tempCol.insertManyT(docs).map(_ => docs.size.toLong))
      }.sum
  }

  override def storeTempDataToCollection(
      db: String,
      collection: String,
      tempCollection: String,
      user: User,
      docTransform: Document => Document
  ): Observable[Long] = {
    log.info(s"Store $tempCollection data to collection $collection")
    val col = getCollection(db, collection)
    getTempCollection(tempCollection).findO()
      .bufferTimedAndCounted(10.second, bufferSize)
      .filter(_.nonEmpty)
      .flatMap { buffer =>
        // docTransform is applied to each document before insertion. The counted size matches,
        // because map keeps one output per input.
        val docs = buffer.map(docTransform)
        Observable.fromTask(col.insertManyT(docs).map(_ => buffer.size.toLong))
      }.sum
  }

  override def cleanTempCollections(): Task[Unit] = {

    // True when the part after "data-" is a date before the given one
    def test(date: LocalDate, name: String): Boolean =
      // Element 1 of the split is the text after the first "data-" and before any later one. A
      // name without "data-", such as "import-x", yields None and is kept. So is any name whose
      // text after "data-" doesn't parse as an ISO date.
      name.split("data-").toSeq.lift(1) match {
        case None          => false
        case Some(dateStr) => Try(LocalDate.parse(dateStr).isBefore(date)).toOption.getOrElse(false)
      }

    // Because isBefore is strict, a collection dated exactly seven days ago survives this run.
    val date = LocalDate.now.minusDays(7)
    tempDB.listCollectionNamesO()
      .filter(n => n.startsWith("import-") && test(date, n))
      .toListL
      .flatMap { toClean =>
        log.info(s"Cleaning temp import collections: ${toClean.mkString(",")}")
        // Drops run sequentially, and each one logs through deleteTempCollection.
        Task.sequence(toClean.map(deleteTempCollection)).void
      }
  }

  /**
   * The user id-to-name map is loaded first, then each audit document gets its owner id swapped
   * for a name.
   */
  override def getAuditList(user: User): Task[Seq[Document]] = for {
    userInfoMap <- getUserMap()
    docs        <- getAuditList()
  } yield docs.map(augmentUser(userInfoMap, _))

  def getAuditList(): Task[Seq[Document]] = {
    val col     = logsDB.getRichCollection(MongoDBAuditAppender.Collection)
    // Only successful entries from the import module are returned, newest first by when.timestamp,
    // capped at 100.
    val filters = Filters.and(Filters.eq("module", BsonString("mod-import")), Filters.eq("success", BsonBoolean(true)))
    val sort    = Sorts.orderBy(Sorts.descending("when.timestamp"))
    val limit   = 100
    val fOpts   = FindOptions(sorts = Some(sort), limit = Some(limit))

    // Entries lacking the fields buildExtras needs come back as None and are dropped by flatten.
    col.findO(filters, fOpts).map(buildExtras).toListL.map(_.flatten)
  }

  /**
   * Returns the extras subdocument with the date and time copied in. Time is cut at its first '.',
   * so "12:30:45.123" becomes "12:30:45". A missing when, when.date, when.time or extras makes the
   * result None.
   */
  def buildExtras(d: Document): Option[Document] = for {
    when    <- d.get[BsonDocument]("when").map(Document.apply)
    date    <- when.get[BsonString]("date").map(_.getValue)
    time    <- when.get[BsonString]("time").map(_.getValue.takeWhile(_ != '.'))
    extras  <- d.get[BsonDocument]("extras").map(Document.apply)

  } yield extras.updated("date" -> BsonString(date), "time" -> BsonString(time))

  override def getCategoryList(database: String, collection: String): Task[List[String]] = {
    val col  = getCollection(database, collection)
    // Grouping by _metadata.category emits one document per distinct value. Groups whose _id isn't
    // a string, such as documents with no category, are dropped in the map below.
    val json = Json.obj("$group" -> Json.obj("_id" -> Json.fromString("$_metadata.category")))

    col.aggregateO(Document(json.noSpaces)).map(_.get[BsonString]("_id").map(_.getValue)).toListL.map(_.flatten)
  }

  override def validateCategoryAndName(database: String, collection: String, category: String, name: String): Task[Boolean] = {
    val col = getCollection(database, collection)
    // True only when no document already has this category and name pair.
    col.countDocumentsT(where(category, name)).map(_ == 0)
  }

  def getUserMap(): Task[Map[String, String]] = {
    // Only _id and name are fetched. _id is turned into a hex string so it matches the string
    // owner field in audit documents.
    val fOpts = FindOptions(Some(Projections.include("_id", "name")))
    usersDB
      .findO(fOpts)
      .map { doc =>
        for {
          // Users whose _id isn't an ObjectId or who have no string name are skipped. If ids
          // repeat, toMap keeps the last one.
          id   <- doc.get[BsonObjectId]("_id").map(_.getValue.toHexString)
          name <- doc.get[BsonString]("name").map(_.getValue)
        } yield (id, name)
      }
      .toListL
      .map(_.flatten.toMap)
  }

  def augmentUser(userInfoMap: Map[String, String], doc: Document): Document =
    // owner is replaced by ownerName only when it is a string found in the map. Otherwise the
    // document is returned unchanged, owner included.
    doc.get[BsonString]("owner").flatMap(bs => userInfoMap.get(bs.getValue)) match {
      case Some(name) => doc.updated("ownerName", BsonString(name)) - "owner"
      case None       => doc
    }

  def where(category: String, name: String): Bson = {
    val c = Filters.eq("_metadata.category", BsonString(category))
    val n = Filters.eq("_metadata.name", BsonString(name))
    Filters.and(c, n)
  }

  def metadata(importItemId: String): Bson =
    Filters.eq("_metadata.importItemId", new BsonString(importItemId))

  def getCollection(db: String, collection: String): RichMongoCollection =
    RichMongoCollection(getDatabase(db).getCollection(collection))

  def getTempCollection(col: String): RichMongoCollection = tempDB.getRichCollection(col)

  def getDatabase(name: String): MongoDatabase =
    // A pooled database takes precedence. Otherwise the client opens the database by name.
    MongoDBConnectionPool.getPool(name).getOrElse(mongoDB.mongoClient.getDatabase(name))
}
