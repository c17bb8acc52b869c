/*
 * Adapts the Codex collection interface onto a wrapped RichMongoCollection. Each method turns its
 * Codex filter, update, index or find options into driver form through FilterLogic, UpdateLogic,
 * IndexLogic, IndexOptions or FindLogic, then delegates to the wrapper. Driver result objects are
 * mapped into the CodexDB result case classes, with nullable ids wrapped in Option. Index creation
 * is the one method with extra control flow: a drop-and-recreate fallback whose own failure is
 * logged, not raised.
 */
package com.alvator.codex.mongodb

import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import monix.eval.Task
import monix.reactive.Observable

import com.alvator.mongodb.RichMongoCollection

import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions, CodexIndex, CodexUpdate}
import com.alvator.codex.CodexDB.{DeleteResult, InsertManyResult, InsertOneResult, UpdateResult}
import com.alvator.codex.CodexFindOptions.Sort

/**
 * The wrapper is reached again through cltn.cltn to read the namespace name used in log messages.
 */
class MongoDBCodexCollection(val cltn: RichMongoCollection)
  extends CodexCollection
  with LoggingHelper2 {

  override def countDocumentsT(): Task[Long] = cltn.countDocumentsT()

  override def countDocumentsT(filter: CodexFilter): Task[Long] = cltn.countDocumentsT(FilterLogic(filter))

  /**
   * Resolves to Unit on every path: a failed create triggers drop then create, and a failure there
   * is logged and swallowed, so callers never see an index error.
   */
  override def createIndexT(index: CodexIndex): Task[Unit] =
    cltn
      .createIndexT(IndexLogic(index), IndexOptions(index))
      .onErrorRecoverWith {
        // on any failure, drop the index and create it again
        case ex: Throwable =>
          val reset: Task[Unit] =
            for {
              // Logging sits inside a Task so it happens only when the recovery actually runs, in
              // order before the drop.
              _ <- Task.apply {
                log.info(
                  s"Dropping index to recreate ${cltn.cltn.namespace.getFullName} ${index.field}")
              }
              // The drop must precede the second create, because re-creating the same index with
              // different options would fail again.
              _ <- cltn.dropIndexT(IndexLogic(index))
              _ <- cltn.createIndexT(IndexLogic(index), IndexOptions(index))
            } yield ()
          // This recovery covers the drop and the second create; the first attempt's exception is
          // not logged.
          reset.onErrorRecover {
            case ex: Throwable =>
              log.error(s"Failure to createIndex for ${cltn.cltn.namespace.getFullName}: $ex")
          }
      }

  override def deleteOneT(filter: CodexFilter): Task[DeleteResult] =
    cltn
      .deleteOneT(FilterLogic(filter))
      .map { (ret: org.mongodb.scala.result.DeleteResult) =>
        // Only the deleted count is kept from the driver result.
        DeleteResult(ret.getDeletedCount)
      }

  override def deleteManyT(filter: CodexFilter): Task[DeleteResult] =
    cltn
      .deleteManyT(FilterLogic(filter))
      .map { (ret: org.mongodb.scala.result.DeleteResult) =>
        DeleteResult(ret.getDeletedCount)
      }

  override def distinctO(fieldName: String): Observable[BsonValue] = cltn.distinctO(fieldName)

  override def distinctO(fieldName: String, filter: CodexFilter): Observable[BsonValue] =
    cltn.distinctO(fieldName, FilterLogic(filter))

  override def dropT(): Task[Unit] = cltn.dropT()

  override def dropIndexT(ci: CodexIndex): Task[Unit] = cltn.dropIndexT(IndexLogic(ci))

  override def dropIndexesT(): Task[Unit] = cltn.dropIndexesT()

  override def findO(): Observable[Document] = cltn.findO()

  override def findO(options: CodexFindOptions): Observable[Document] = cltn.findO(FindLogic(options))

  override def findO(filter: CodexFilter): Observable[Document] = cltn.findO(FilterLogic(filter))

  override def findO(filter: CodexFilter, options: CodexFindOptions): Observable[Document] =
    cltn.findO(FilterLogic(filter), FindLogic(options))

  override def findOneO(filter: CodexFilter): Observable[Document] = cltn.findOneO(FilterLogic(filter))

  override def findOneAndUpdateT(filter: CodexFilter,
                                 update: CodexUpdate): Task[Option[Document]] =
    cltn.findOneAndUpdateT(FilterLogic(filter), UpdateLogic(update))

  override def findOneAndUpdateT(filter: CodexFilter, update: CodexUpdate,
                                 sort: Sort): Task[Option[Document]] = {
    import org.mongodb.scala.model.FindOneAndUpdateOptions
    val options: FindOneAndUpdateOptions =
      // The sort picks which document is updated when the filter matches several.
      org.mongodb.scala.model.FindOneAndUpdateOptions().sort(FindLogic.buildSorts(sort))
    cltn.findOneAndUpdateT(FilterLogic(filter), UpdateLogic(update), options)
  }

  override def insertOneT(doc: Document): Task[InsertOneResult] =
    cltn
      .insertOneT(doc)
      .map { (ret: org.mongodb.scala.result.InsertOneResult) =>
        // Option turns a null inserted id into None.
        InsertOneResult(Option(ret.getInsertedId))
      }

  override def insertManyT(docs: Seq[Document]): Task[InsertManyResult] =
    cltn
      .insertManyT(docs)
      .map {
        import scala.jdk.CollectionConverters.MapHasAsScala
        (ret: org.mongodb.scala.result.InsertManyResult) =>
        // The driver keys ids by each document's position in the input list, as boxed integers
        // that are converted to Int here.
        val ids: Map[Int, BsonValue] = ret.getInsertedIds.asScala.toMap.map(kv => kv._1.toInt -> kv._2)
        // Gives one entry per input document in order, None where no id was reported; for three
        // docs with ids {0->a, 2->c} this is List(Some(a), None, Some(c)), and empty input gives
        // Nil.
        InsertManyResult(docs.indices.map(ids.get).toList)
      }

  override def replaceOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] =
    cltn
      .replaceOneT(FilterLogic(filter), doc)
      .map { (ret: org.mongodb.scala.result.UpdateResult) =>
        // The upserted id is null unless an insert happened, so it becomes None here.
        UpdateResult(ret.getMatchedCount,
                     ret.getModifiedCount,
                     Option(ret.getUpsertedId))
      }

  override def upsertOneT(filter: CodexFilter, doc: Document): Task[UpdateResult] = {
    import com.mongodb.client.model.ReplaceOptions
    // With upsert set, a filter that matches nothing inserts doc instead, and getUpsertedId is
    // then filled.
    val options: ReplaceOptions = (new ReplaceOptions).upsert(true)
    cltn
      .replaceOneT(FilterLogic(filter), doc, options)
      .map { (ret: org.mongodb.scala.result.UpdateResult) =>
        UpdateResult(ret.getMatchedCount,
                     ret.getModifiedCount,
                     Option(ret.getUpsertedId))
      }
  }

  override def upsertOneAndReturnT(filter: CodexFilter,
                                   update: CodexUpdate): Task[Document] = {
    import org.mongodb.scala.model.FindOneAndUpdateOptions
    import org.mongodb.scala.model.ReturnDocument

    val options: FindOneAndUpdateOptions =
      org.mongodb.scala.model.FindOneAndUpdateOptions().upsert(true)
    // The driver's options object is mutated in place, so this call takes effect without
    // reassignment and the returned document reflects the update or insert.
    options.returnDocument(ReturnDocument.AFTER)

    cltn.findOneAndUpdateT(FilterLogic(filter), UpdateLogic(update), options)
      .map {
        case Some(doc) => doc
        // An empty Document stands for no result, so callers must check for emptiness rather than
        // an Option.
        case None => Document()
      }
  }

  override def updateOneT(filter: CodexFilter, update: CodexUpdate): Task[UpdateResult] =
    cltn
      .updateOneT(FilterLogic(filter), UpdateLogic(update))
      .map { (ret: org.mongodb.scala.result.UpdateResult) =>
        UpdateResult(ret.getMatchedCount,
                     ret.getModifiedCount,
                     Option(ret.getUpsertedId))
      }

  override def updateManyT(filter: CodexFilter,
                           update: CodexUpdate): Task[UpdateResult] =
    // Counts cover every matched document, not just one.
    cltn
      .updateManyT(FilterLogic(filter), UpdateLogic(update))
      .map { (ret: org.mongodb.scala.result.UpdateResult) =>
        UpdateResult(ret.getMatchedCount,
                     ret.getModifiedCount,
                     Option(ret.getUpsertedId))
      }

}
