/*
 * An in-memory document collection that keeps its documents and index list in atomic cells inside
 * InMemoryContentHolder and writes them back through InMemoryCodexDB after every change. Each
 * mutating method builds a new Vector of records, hands it to setContent (which checks it against
 * the indexes and bumps a version counter) and then saves the whole content. Every mutating Task
 * is moved onto a per-collection single-thread scheduler, so these read-modify-write steps run one
 * after another. Counts, finds and distinct read the current records snapshot without that thread.
 */
package com.alvator.codex.memory

import java.util.UUID

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.bson.StripBsonBinary
import com.alvator.codex.memory.InMemoryCodexDB.CltnInfo
import com.alvator.codex.memory.InMemoryCodexCollection._
import com.alvator.codex.CodexDB._
import com.alvator.codex.CodexFindOptions.Sort
import com.alvator.codex._
import com.alvator.mongodb.BsonETL
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.atomic._
import monix.execution.schedulers.SchedulerService
import monix.reactive.Observable
import org.apache.commons.io.FileUtils
import org.bson.{BsonDateTime, BsonObjectId, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

class InMemoryCodexCollection(db:          InMemoryCodexDB,
                              val cltnInfo: CltnInfo,
                              optContent:  Option[InMemoryContent],
                              optIndexes:  Option[InMemoryIndexes]) extends CodexCollection {

  /**
   * Named after the collection; the only place it is shut down is dropT, and only for temporary
   * collections.
   */
  private val myThread: SchedulerService = Scheduler.singleThread(cltnInfo.name)
  private val uuid: String = UUID.randomUUID().toString
  log.info(s"Created InMemoryCodexCollection ${cltnInfo.name} " + uuid)

  /**
   * The import below brings records, indexes, version, setContent and setIndexes into scope for
   * every method.
   */
  private val holder: InMemoryCodexCollection.InMemoryContentHolder = new InMemoryCodexCollection.InMemoryContentHolder(uuid, isDebug, optContent, optIndexes)
  import holder._

  /**
    * Removes documents that have passed their expiry.
    */
  def expireOldDocuments(): Task[Unit] = {
    Task {
      val now = System.currentTimeMillis()
      // Only ExpireAt indexes matter; each one is applied in turn, so a document goes if any of
      // their date fields has passed.
      val expiry = indexes.collect{
        case ci: CodexIndex.ExpireAt => ci
      }
      val count = records.size

      val remainder = expiry.foldLeft(records){
        case (docs, expireAt) => docs.filterNot(hasExpired(expireAt.field, now))
      }
      // Nothing is written back when no document expired.
      if (remainder.length < count) {
        setContent(remainder)
        saveContentChanges()
      }
    }.executeOn(myThread)
  }

  def getIndexes(): Vector[CodexIndex] = indexes
  def countDocumentsT(): Task[Long] = Task(records.length.toLong)
  /**
   * A fresh FilterLogic is built per call and matched against each record in stored order.
   */
  def countDocumentsT(filter: CodexFilter): Task[Long] = Task {
    val test = new FilterLogic(filter)
    records.count(test.matches).toLong
  }

  def createIndexT(ci: CodexIndex): Task[Unit] =
    // An index equal to one already present resolves at once without touching storage.
    if (indexes.contains(ci)) Task.unit
    else Task {
      // setIndexes checks the new list against the current content and throws CodexException on
      // failure, which fails the Task before anything is saved.
      setIndexes(indexes :+ ci)
      saveIndexChanges()
    }.executeOn(myThread)

  def deleteOneT(filter: CodexFilter): Task[DeleteResult] = Task {
    val test = new FilterLogic(filter)
    // Only the first match in stored order is removed; patch(idx, Nil, 1) drops exactly that
    // element.
    val idx = records.indexWhere(test.matches)
    if (idx >= 0) {
      setContent(records.patch(idx, Nil, 1))
      saveContentChanges()
      DeleteResult(1L)
    } else DeleteResult(0L)
  }.executeOn(myThread)

  def deleteManyT(filter: CodexFilter): Task[DeleteResult] = Task {
    val test = new FilterLogic(filter)
    val initialLength = records.length
    val remaining = records.filterNot(test.matches)
    // For example 5 records with 2 matches leaves 3, so deleted is 2; with 0 matches no write
    // happens.
    val deleted = initialLength - remaining.length
    if (deleted > 0) {
      setContent(remaining)
      saveContentChanges()
    }
    DeleteResult(deleted.toLong)
  }.executeOn(myThread)

  def distinctO(fieldName: String): Observable[BsonValue] =
    // Documents lacking the field are skipped, and distinct keeps the first-seen order of values.
    Observable.fromIterable(records.flatMap(_.get[BsonValue](fieldName)).distinct)

  def distinctO(fieldName: String, filter: CodexFilter): Observable[BsonValue] = {
    val test = new FilterLogic(filter)
    Observable.fromIterable(records.filter(test.matches).flatMap(_.get[BsonValue](fieldName)).distinct)
  }

  def dropT(): Task[Unit] = Task {
    setContent(InMemoryContent.empty)
    saveContentChanges()
    // A temporary collection is also uncached, its directory removed and its thread shut down, so
    // this instance must not be used afterwards.
    if (cltnInfo.isTemp) {
      db.uncache(cltnInfo)
      FileUtils.deleteDirectory(InMemoryCodexDB.getDir(cltnInfo))
      myThread.shutdown()
    }
  }.executeOn(myThread)

  def dropIndexT(ci: CodexIndex): Task[Unit] = Task {
    setIndexes(indexes.filterNot(_ == ci))
    saveIndexChanges()
  }.executeOn(myThread)

  def dropIndexesT(): Task[Unit] = Task {
    // Removing all indexes still goes through validation against the current content.
    setIndexes(InMemoryIndexes(Vector.empty))
    saveIndexChanges()
  }.executeOn(myThread)

  def findO(): Observable[Document] = Observable.fromIterable(records)
  def findO(options: CodexFindOptions): Observable[Document] =
    Observable.fromIterable(FindLogic(records, options))
  def findO(filter: CodexFilter): Observable[Document] = {
    val test = new FilterLogic(filter)
    // The records snapshot is taken when findO() is called and filtered as the stream is consumed.
    findO().filter(test.matches)
  }
  def findO(filter: CodexFilter, options: CodexFindOptions): Observable[Document] = {
    val test = new FilterLogic(filter)
    Observable.fromIterable(FindLogic(records.filter(test.matches), options))
  }
  def findOneO(filter: CodexFilter): Observable[Document] = {
    val test = new FilterLogic(filter)
    // Yields at most the first matching document in stored order.
    findO().filter(test.matches).take(1)
  }

  def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate): Task[Option[Document]] = {
    Task {
      val test = new FilterLogic(filter)
      val updater = new UpdateLogic(update)

      // Updates the first match in stored order and returns the document after the update, or None
      // with no write.
      val idx = records.indexWhere(test.matches)
      if (idx >= 0) {
        val docBefore = records(idx)
        if (isDebug) log.info(s"findOneAndUpdate[$idx][hv=$version] " + uuid.take(8) + " before: " + docToJson(docBefore))
        val docAfter = updater.update(docBefore)
        if (isDebug) log.info(s"findOneAndUpdate[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(docAfter))

        setContent(records.patch(idx, List(docAfter), 1))
        saveContentChanges()

        Some(docAfter)
      } else None
    }.executeOn(myThread)
     .onErrorHandleWith{
       // Failures, including a CodexException from validation, are logged and raised again
       // unchanged.
       case x => log.error("Error: " + x, x)
         Task.raiseError(x)
     }
  }

  def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate, sort: Sort): Task[Option[Document]] =
    Task {
      val test = new FilterLogic(filter)
      val updater = new UpdateLogic(update)

      // The first match in sort order is chosen, then located in stored order with indexOf, which
      // compares by equality and so picks the first equal record.
      val sorted = FindLogic.buildSorts(records)(sort)
      sorted.find(test.matches).map{ rec =>
        val idx = records.indexOf(rec)
        val docBefore = records(idx)
        if (isDebug) log.info(s"findOneAndUpdate[$idx][hv=$version] " + uuid.take(8) + " before: " + docToJson(docBefore))
        val docAfter = updater.update(docBefore)
        if (isDebug) log.info(s"findOneAndUpdate[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(docAfter))

        setContent(records.patch(idx, List(docAfter), 1))
        saveContentChanges()

        docAfter
      }
    }.executeOn(myThread)
     .onErrorHandleWith{
       case x => log.error("Error: " + x, x)
         Task.raiseError(x)
     }

  def insertOneT(doc: Document): Task[InsertOneResult] = {
    Task {
      // Starts from the current records; insertOneQuietlyT adds the document with an _id, then the
      // result is stored and its single id returned.
      InsertManyState(records, Nil)
    }.flatMap(insertOneQuietlyT(_, doc))
      .flatMap{ ret =>
        Task {
          setContent(ret.records)
          saveContentChanges()
          InsertOneResult(ret.ids.headOption.flatten)
        }
      }.executeOn(myThread)
  }

  def insertManyT(docs: Seq[Document]): Task[InsertManyResult] = {
    (if (docs.nonEmpty) {
      Task {
        InsertManyState(records, Nil)
      }.flatMap(insertManyListT(_, docs.toList))
        .map(InsertManyResult(_))
    } else Task.now(InsertManyResult(Nil))).executeOn(myThread)
  }

  def replaceOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] = Task {
    val test = new FilterLogic(filter)

    val idx = records.indexWhere(test.matches)
    if (idx >= 0) {
      // The replacement keeps its own _id or gets a new ObjectId; the matched document's _id is
      // not carried over.
      val doc2 = doc.get[BsonValue]("_id") match {
        case Some(id) => doc
        case None      =>
          val id = new BsonObjectId
          doc.updated("_id" -> id)
      }

      if (isDebug) log.info(s"replaceOneT[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(doc2))
      setContent(records.patch(idx, List(doc2), 1))
      saveContentChanges()

      UpdateResult(1L, 1L, None)
    } else UpdateResult(0L, 0L, None)
  }.executeOn(myThread)

  def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] = Task {
    val test = new FilterLogic(filter)

    val idx = records.indexWhere(test.matches)
    if (idx >= 0) {
      val doc2 = doc.get[BsonValue]("_id") match {
        case Some(id) => doc
        case None =>
          val id = new BsonObjectId
          doc.updated("_id" -> id)
      }

      if (isDebug) log.info(s"upsertOneT[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(doc2))
      setContent(records.patch(idx, List(doc2), 1))
      saveContentChanges()

      UpdateResult(1L, 1L, None)
    } else {
      // No match: the document is appended and its existing or newly made _id reported as the
      // upserted id.
      val (docWithId, id) = doc.get[BsonValue]("_id")
        .map((doc, _))
        .getOrElse{
          val id = new BsonObjectId
          (doc.updated("_id" -> id), id)
        }
      setContent(records :+ docWithId)
      saveContentChanges()

      UpdateResult(0L, 0L, Some(id))
    }
  }.executeOn(myThread)

  def upsertOneAndReturnT(filter: CodexFilter, update: CodexUpdate): Task[Document] = Task {
    val test = new FilterLogic(filter)
    val updater = new UpdateLogic(update)
    val idx = records.indexWhere(test.matches)

    // With no match the update is applied to a new document holding only a fresh _id, which is
    // then appended.
    val docBefore = if (idx >= 0) records(idx) else Document("_id" -> new BsonObjectId())

    val docAfter = updater.update(docBefore)
    if (isDebug) log.info(s"upsertOneAndReturnT[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(docAfter))
    if (idx >= 0) {
      setContent(records.patch(idx, List(docAfter), 1))
    } else {
      setContent(records :+ docAfter)
    }
    saveContentChanges()
    docAfter
  }.executeOn(myThread)

  def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult] = Task {
    val test = new FilterLogic(filter)
    val updater = new UpdateLogic(update)

    val idx = records.indexWhere(test.matches)
    if (idx >= 0) {
      val docBefore = records(idx)
      val docAfter = updater.update(docBefore)
      if (isDebug) log.info(s"updateOneT[$idx][hv=$version] " + uuid.take(8) + " after: " + docToJson(docAfter))

      setContent(records.patch(idx, List(docAfter), 1))
      saveContentChanges()

      UpdateResult(1L, 1L, None)
    } else UpdateResult(0L, 0L, None)
  }.executeOn(myThread)

  def updateManyT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult] = Task {
    // Counts matches while mapping; both matched and modified report this count even if an update
    // leaves a document unchanged, and the content is written even when it is zero.
    var count = 0
    val test = new FilterLogic(filter)
    val updater = new UpdateLogic(update)

    val newRecords = records.map{ rec =>
      if (test.matches(rec)) {
        count += 1
        updater.update(rec)
      } else rec
    }

    setContent(newRecords)
    saveContentChanges()

    UpdateResult(count.toLong, count.toLong, None)
  }.executeOn(myThread)

  /**
   * Only a BsonDateTime at the field is compared; a missing field or any other type never expires.
   * A value of 1000 with now at 2000 has expired.
   */
  private def hasExpired(field: String, now: Long)(doc: Document): Boolean =
    BsonETL.get(doc, field) match {
      case Some(dt: BsonDateTime) => dt.getValue <= now
      case _ => false
    }

  private def insertOneQuietlyT(in: InsertManyState, doc: Document): Task[InsertManyState] = Task {
    doc.get[BsonValue]("_id") match {
      // Ids are prepended, newest first; insertManyListT reverses them so they follow input order.
      case Some(id)   => InsertManyState(in.records :+ doc, Some(id)         :: in.ids)
      case None       =>
        val id = new BsonObjectId
        InsertManyState(in.records :+ doc.updated("_id" -> id), Some(id) :: in.ids)
    }
  }

  // Inserts the documents one at a time, storing the content once all have been added
  private def insertManyListT(in: InsertManyState, docs: List[Document]): Task[List[Option[BsonValue]]] = docs match {
    // The whole batch is stored with one setContent and one write, so if validation fails none of
    // it is kept.
    case Nil          => Task {
      setContent(in.records)
      saveContentChanges()
      in.ids.reverse
    }
    // For docs [a, b] the ids list grows to [b, a] and is returned as [a, b].
    case head :: tail => insertOneQuietlyT(in, head).flatMap(insertManyListT(_, tail))
  }

  /**
   * Every save writes the full records vector, not just the changed document.
   */
  private def saveContentChanges(): Unit = InMemoryCodexDB.writeRecords(cltnInfo, records)
  private def saveIndexChanges():   Unit = InMemoryCodexDB.writeIndexes(cltnInfo, indexes.map(CodexIndex.toDocument))

  /**
   * Looked up by collection name on each call.
   */
  private def isDebug: Boolean = InMemoryCodexCollection.isDebug(cltnInfo.name)
}

object InMemoryCodexCollection extends LoggingHelper2 {
  /**
   * Read once from config on first use, and logged in sorted order.
   */
  lazy val DebugCollections: Set[String] = {
    val ret = Elixir.get[Config].getStringList("elixir.codex.memory.debug").asScala.toList.toSet
    log.info("elixir.codex.memory.debug=" + ret.toList.sorted.mkString(","))
    ret
  }
  def isDebug(cltnName: String): Boolean = DebugCollections.contains(cltnName)

  /**
   * Binary values are stripped before conversion so debug logs carry only JSON text.
   */
  def docToJson(doc: Document): String = StripBsonBinary(doc).toJson

  /**
   * Records accumulated so far during an insert, with ids held newest first.
   */
  final case class InsertManyState(records: Vector[Document],
                                   ids:     List[Option[BsonValue]])

  class InMemoryContentHolder(uuid:           String,
                              isDebug:        Boolean,
                              initialContent: Option[InMemoryContent],
                              initialIndexes: Option[InMemoryIndexes]) {
    /**
     * Each read returns whatever content was last set, so callers work on immutable snapshots.
     */
    private val imContent: Atomic[InMemoryContent] = Atomic(initialContent.getOrElse(InMemoryContent.empty))
    private val imIndexes: Atomic[InMemoryIndexes] = Atomic(initialIndexes.getOrElse(InMemoryIndexes.empty))
    /**
     * Incremented on each accepted setContent and shown as hv in debug logs.
     */
    private val auditIdx = AtomicLong(0L)

    @inline
    def records: Vector[Document] = imContent.get().records

    @inline
    def indexes: Vector[CodexIndex] = imIndexes.get().indexes

    @inline
    def version: Long = auditIdx.get()

    def setContent(recs: Vector[Document]): Unit = setContent(InMemoryContent(recs))
    def setContent(imc: InMemoryContent): Unit =
      // New content is checked against the current indexes; on success the version bumps and the
      // content is replaced, otherwise CodexException is thrown and the old content stays.
      imIndexes.get().validate(imc) match {
        case Right(_)  =>
          auditIdx.increment()
          imContent.set(imc)
        case Left(err) =>
          throw CodexException(err)
      }

    def setIndexes(idxs: Vector[CodexIndex]): Unit = setIndexes(InMemoryIndexes(idxs))
    def setIndexes(imi: InMemoryIndexes): Unit =
      // New indexes are checked against the current content; unlike setContent this does not
      // change the version.
      imi.validate(imContent.get()) match {
        case Right(_)  =>
          imIndexes.set(imi)
        case Left(err) =>
          throw CodexException(err)
      }
  }
}
