/*
 * Deletes a record by first copying it, with its source database and dataset names and an expiry
 * time, into a recycle-bin collection, and then removing it from its own collection. `apply`
 * chains every step through `EitherT`, so the first `Left` or failed `Task` skips all later steps.
 * The order is: build the context, check `canDelete`, resolve the database name, fetch the record,
 * run the optional ETL validation, recycle, delete, audit, then run the optional ETL `onDelete`
 * hook. Because recycling comes before deletion, a failed copy leaves the record in place.
 */
package ambience
package recordeditor
package editor

import cats.data.EitherT
import ambience.api.WebStore.Expires
import ambience.framework.WebStoreAPI
import ambience.module.UserDB.User
import ambience.recordeditor.Model._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.model.Filters
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.mongodb.RichMongoCollection
import ambience.recordeditor.editor.DatasetIntegration.getDatabaseName
import ambience.recordeditor.audit.Audit.Deleted
import ambience.recordeditor.audit.DiffPair

object RecordDelete extends LoggingHelper2 {
  lazy val clock = Elixir.get[Clock]

  def apply(user: User, editRecord: EditRecord): AmbErrorOrTask[Unit] = {
    val idString = REUtil.extractString(editRecord.recordId.id)
    (for {
      cxt    <- EitherT(ActionContext(user, editRecord.recordEditorId))
      // A denied permission ends the chain here, before any database read.
      _      <- EitherT(Task(if (cxt.recordEditor.canDelete) Right(()) else Left("Delete disallowed")))
      dbName <- EitherT(getDatabaseName(cxt.recordEditor.dataset.name))
      record <- EitherT(getRecord(cxt.cltn, editRecord.recordId))
      // Validation runs before recycling, so a rejected delete changes nothing.
      _      <- EitherT(validate(cxt, record))
      _      <- EitherT(doRecycle(dbName, cxt.recordEditor.dataset.name, record))
      _      <- EitherT(deletePermanent(cxt.cltn, editRecord.recordId))
      // The audit entry holds an empty before/after pair; only the id and the `Deleted` kind
      // describe the change.
      _      <- EitherT(REUtil.buildAuditT(cxt, idString, DiffPair(None, None), Deleted))
      _      <- EitherT(onDelete(cxt, record))
    } yield ()).value
  }

  def getRecord(cltn: RichMongoCollection, recordId: RecordId): AmbErrorOrTask[Document] =
    IDUtil.bsonId(recordId) match {
      // A matched id with no document gives a `Left` naming the id.
      case Some(id) => cltn.findO(Filters.eq("_id", id)).firstOptionL.map {
        case Some(record) => Right(record)
        case None => Left("Unable to get record " + id)
      }
      case None => Task(Left("Id " + recordId + " not found"))
    }

  /**
   * The whole record is nested under "record", next to where it came from and when it expires.
   */
  def buildRecycleRecord(dbName: String, cltnName: String, doc: Document): Document =
    Document (
      "database"   -> BsonString(dbName),
      "collection" -> BsonString(cltnName),
      "expireAt"   -> buildExpireAt(Expires.Default),
      "record"     -> BsonDocument(doc)
    )

  /*
   * Delete a record permanently from the database
   */
  def deletePermanent(cltn: RichMongoCollection, recordId: RecordId) : AmbErrorOrTask[Unit] =
    IDUtil.bsonId(recordId) match {
      case Some(id) => deletePermanentByBsonId(cltn, id)
      case _ => Task(Left(s"Id $recordId not found. No record deleted"))
    }

  def deletePermanentByBsonId(cltn: RichMongoCollection, id: BsonValue): AmbErrorOrTask[Unit] =
    // Success depends only on the write being acknowledged, not on how many documents matched.
    cltn deleteOneT Filters.eq("_id", id) map { reply =>
      if (reply.wasAcknowledged()) Right(())
      else Left(s"Unable to delete record")
    }

  /**
   * If now is 1000, `AfterMs(60000)` gives 61000, while `AtMs(5000)` gives 5000 regardless of the
   * clock.
   */
  def buildExpireAt(expires: Expires): BsonDateTime = BsonDateTime (
    expires match {
      case Expires.Default        => clock.now + WebStoreAPI.DefaultExpiryMS
      case Expires.AfterMs(after) => clock.now + after
      case Expires.AtMs(time)     => time
    }
  )

  def doRecycle(dbName: String, dataset: String, doc: Document): AmbErrorOrTask[Unit] =
    REUtil.recordBinCltn insertOneT buildRecycleRecord(dbName, dataset, doc) map (_ => Right(()))

  def validate(cxt: ActionContext, doc: Document): AmbErrorOrTask[Unit] = {
    val etl = cxt.recordEditor.etlIntegration
    // A chain set or script name that is blank after trimming skips validation and succeeds at
    // once.
    if (etl.chainSetName.trim.isEmpty || etl.validateDelete.trim.isEmpty) Task.now(Right(()))
    else {
      log.info("validateDelete " + etl.validateDelete)
      ETLUtil.validate(cxt.user, etl.chainSetName, etl.validateDelete, doc)
    }
  }

  def onDelete(cxt: ActionContext, doc:Document): AmbErrorOrTask[Unit] = {
    val etl = cxt.recordEditor.etlIntegration
    // The same blank-name rule skips the hook.
    if (etl.chainSetName.trim.isEmpty || etl.onDelete.trim.isEmpty) Task.now(Right(()))
    else {
      log.info("onDelete " + etl.onDelete)
      ETLUtil.onEvent(cxt.user, etl.chainSetName, etl.onDelete, doc)
    }
  }
}
