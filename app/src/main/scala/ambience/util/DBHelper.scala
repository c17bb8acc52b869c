/*
 * Builds unique and expire-at (TTL) indexes for collections that may be in memory or backed by
 * MongoDB. The backend flavour is read lazily from the config key elixir.mongo.protocol, where
 * only "documentdb4" counts as DocumentDB and any other value counts as MongoDB. Unique-column
 * setup returns a Task that the caller must run. Expire-at setup starts its own work and does not
 * wait for it: it looks up an existing index on the field, then creates one or changes its expiry
 * through collMod.
 */
package ambience.util

import java.util.concurrent.TimeUnit

import com.alvator.arch.{Elixir, LoggingHelperT}
import com.alvator.codex.memory.InMemoryCodexCollection
import com.alvator.codex.mongodb.MongoDBCodexCollection
import com.alvator.codex.{CodexCollection, CodexIndex}
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import com.mongodb.DuplicateKeyException
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.SingleObservableFuture
import org.mongodb.scala.bson
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonInt64}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.IndexOptions
import org.mongodb.scala.model.Indexes

object DBHelper extends LoggingHelperT {
  val MongoDB4 = "mongodb4"
  val DocumentDB4 = "documentdb4"

  val BsonTrue: BsonBoolean = BsonBoolean(true)

  val BsonFalse: BsonBoolean = BsonBoolean(false)

  /**
   * Resolved from Elixir on first use, so the protocol is read only when an index helper first
   * needs it.
   */
  lazy val config: Config = Elixir.get[Config]
  lazy val MongoProtocol: String = config.getString("elixir.mongo.protocol")

  lazy val IsDocumentDB: Boolean = MongoProtocol == DocumentDB4

  lazy val IsMongoDB: Boolean = !IsDocumentDB

  // MongoDB uses a partial filter on existing keys; otherwise fall back to a sparse index
  def uniqueSparseIndex(uniqueKey: String): IndexOptions = {
    if (IsMongoDB) {
      val options = IndexOptions().unique(true)
      options.partialFilterExpression(Document(uniqueKey -> Document("$exists" -> BsonTrue)))
    } else {
      IndexOptions().unique(true).sparse(true)
    }
  }

  def setupUniqueColumn(cltn: CodexCollection, uniqueKey: String): Task[Unit] = {
    // Any CodexCollection subtype other than these two throws a MatchError.
    cltn match {
      case ic: InMemoryCodexCollection => setInMemoryUniqueColumn(ic, uniqueKey)
      case mc: MongoDBCodexCollection => setupUniqueColumn(mc.cltn, uniqueKey)
    }
  }

  def setInMemoryUniqueColumn(cltn: InMemoryCodexCollection, uniqueKey: String): Task[Unit] = {
    cltn.createIndexT(CodexIndex.Ascending(uniqueKey, Some(true), Some(true)))
  }

  def setupUniqueColumn(cltn: RichMongoCollection, uniqueKey: String): Task[Unit] = {
    val options = uniqueSparseIndex(uniqueKey)
    cltn.createIndexT(Indexes.ascending(uniqueKey), options)
      .onErrorHandleWith {
        // Existing duplicate values stop the unique index from being built; that failure is
        // logged and swallowed, so the task completes without the index.
        case ex: DuplicateKeyException => log.errorT(s"Error in setupUniqueColumn $uniqueKey: $ex", ex)
        // Errors other than duplicate keys reach the caller of the Task.
        case ex => Task.raiseError(ex)
      }
  }

  def setExpireAtIndex(cltn: RichMongoCollection, field: String): Unit = {
    // Zero seconds makes each document expire as soon as the time stored in the field has passed.
    setExpireAtIndex(cltn, field, 0L)
  }

  def setExpireAtIndex(cltn: RichMongoCollection, field: String, expireAfterMs: Long): Unit = {
    // Integer division truncates, so 1500 ms becomes 1 s and 999 ms becomes 0 s.
    val expireAfterSecs = expireAfterMs / 1000

    // Takes the first index whose leading key is the field, so a compound index that starts with
    // the field also matches. An index with no expireAfterSeconds gives None, and that index is
    // then modified rather than left alone.
    Observable.fromReactivePublisher(cltn.cltn.listIndexes())
      .filter(getIndexKey(_).contains(field))
      .firstOptionL
      .flatMap{
        case Some(doc) =>
          if (getExpireAfterSecs(doc).contains(expireAfterSecs)) {
            Task.unit
          } else {
            modifyExpireAtIndex(cltn, field, expireAfterSecs)
          }
        case None =>
          createExpireAtIndex(cltn, field, expireAfterSecs)
      }.onErrorRecoverWith{case ex =>
        log.errorT(s"Error in setExpireAtIndex: $ex", ex)
      }.runAsyncAndForget
  }

  def setExpireAtIndex(cltn: CodexCollection, field: String): Unit = {
    cltn match {
      case ic: InMemoryCodexCollection => setInMemoryExpireAtIndex(ic, field)
      case mc: MongoDBCodexCollection => setExpireAtIndex(mc.cltn, field)
    }
  }

  def setInMemoryExpireAtIndex(cltn: InMemoryCodexCollection, field: String): Unit = {
    cltn.createIndexT(CodexIndex.ExpireAt(field)).runAsyncAndForget
  }

  def getIndexKey(doc: Document): Option[String] = {
    // The first key of the key document is used, so {a: 1, b: 1} yields "a". A null key becomes
    // None.
    doc.get[BsonDocument]("key")
      .flatMap(key => Option(key.getFirstKey()))
  }

  def getExpireAfterSecs(doc: Document): Option[Long] = {
    // Returns None when the index document has no expireAfterSeconds entry.
    doc.get[bson.BsonInt64]("expireAfterSeconds").map(_.getValue)
  }

  private def createExpireAtIndex(cltn: RichMongoCollection, field: String, expireAfterSecs: Long): Task[Unit] = {
    val ns = cltn.cltn.namespace
    val expiryIndexOptions = IndexOptions().expireAfter(expireAfterSecs, TimeUnit.SECONDS)

    for {
      _ <- log.infoT(s"createExpireAtIndex $ns $field $expireAfterSecs")
      // The index is a single-field ascending key {field: 1}, which is the same pattern
      // modifyExpireAtIndex uses to find it.
      _ <- cltn.createIndexT(Document(field -> BsonInt32(1)), expiryIndexOptions)
    } yield ()
  }

  private def modifyExpireAtIndex(cltn: RichMongoCollection, field: String, expireAfterSecs: Long): Task[Unit] = {
    val ns = cltn.cltn.namespace

    // collMod runs against the database, so that database is taken from the shared MongoDB client
    // using the collection's namespace.
    val database = Elixir.get[MongoDB].mongoClient.getDatabase(ns.getDatabaseName)
    val idx = Document(
      "keyPattern" -> Document(field -> 1),
      "expireAfterSeconds" -> BsonInt64(expireAfterSecs)
    )

    for {
      _ <- log.infoT(s"modifyExpireAtIndex $ns $field $expireAfterSecs")
      reply <- Task.deferFuture(
        SingleObservableFuture(
          database.runCommand[Document](
            Document(
              "collMod" -> ns.getCollectionName,
              "index" -> idx
            )
          )
        ).toFuture()
      )
      // The command reply is only logged, as relaxed JSON, and is not otherwise checked.
      _ <- log.infoT(s"modifyExpireAtIndex $ns $field $expireAfterSecs returns: ${ONConverter.bsonToRelaxedJson(reply).noSpaces}")
    } yield ()
  }
}
