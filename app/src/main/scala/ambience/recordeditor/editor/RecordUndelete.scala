/*
 * Restores a soft-deleted record by finding its recycle-bin entry for the dataset's database,
 * collection and record id, and inserting the stored record back into the editor's collection. It
 * then permanently deletes the bin entry, writes an Undeleted audit and fires the configured ETL
 * undelete event. Every step runs in one EitherT chain, so the first Left skips all later steps.
 */
package ambience.recordeditor.editor

import ambience.module.UserDB
import ambience.recordeditor.Model._
import ambience.recordeditor.audit.Audit
import ambience.recordeditor.audit.DiffPair
import ambience.recordeditor.editor.DatasetIntegration.getDatabaseName
import ambience.recordeditor.editor.IDUtil.bsonId
import ambience.recordeditor.editor.REUtil.buildAuditT
import ambience.recordeditor.editor.REUtil.extractString
import ambience.recordeditor.editor.REUtil.recordBinCltn
import cats.data.EitherT
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonETL.get
import monix.eval.Task
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object RecordUndelete extends LoggingHelper2 {
  // Restores a record from the recycle bin into its collection, removes the bin entry, audits and runs the ETL hook
  def apply(
      user: UserDB.User
    , editRecord: EditRecord
  ): Task[Either[String, Unit]] = {
    // Computed outside the chain because the audit step needs the id as a string.
    val idString = extractString(editRecord.recordId.id)
    val result = for {
      cxt <- EitherT( ActionContext(user, editRecord.recordEditorId) )
      dbName <-
        EitherT(
          getDatabaseName(cxt.recordEditor.dataset.name)
        )
      binRecord <-
        EitherT(
          getRecycleBinRecord(
            dbName
          , cxt.recordEditor.dataset.name
          , editRecord.recordId
          )
        )
      // The insert is lifted with EitherT.right, so it has no Left branch of its own, and it runs
      // before the bin entry is removed.
      insertResult <-
        EitherT.right(
          cxt.cltn.insertOneT(
            Document(binRecord.record)
          )

        )
      deleteResult <-
        EitherT(
          RecordDelete.deletePermanentByBsonId(
            recordBinCltn
          , binRecord.id
          )
        )
      // A diff from None to the restored document records the undelete like a creation.
      auditResult <-
        EitherT(
          buildAuditT(
            cxt
          , idString
          , DiffPair(
              optFrom=None
            , optTo=Some(Document(binRecord.record))
            )
          , Audit.Undeleted
          )
        )
      etlResult <- EitherT( onUndelete(cxt, Document(binRecord.record)) )
    } yield ()

    result.value
  }
  /**
   * id is the bin entry's own _id, which is used for the later delete, not the restored record's
   * _id.
   */
  final case class BinRecord(id: BsonValue, record: BsonDocument)

  def getRecycleBinRecord(
      dbName: String
    , cltnName: String
    , recordId: RecordId
  ): Task[Either[String, BinRecord]] = {
    // If no BSON id can be built from recordId, this returns a Left without querying the bin.
    bsonId(recordId).fold(
      Task[Either[String, BinRecord]](
        Left(
          s"Id $recordId not found in RecordRecyclebin record"
        )
      )
    )( id => {
      val filters = Filters.and(
          Filters.eq("database", dbName)
        , Filters.eq("collection", cltnName)
        , Filters.eq("record._id", id)
      )

      // Only the first matching bin entry is used, and any other matches are ignored.
      recordBinCltn.findO(filters).firstOptionL.map {
        case Some(doc) =>
          // An entry without a "record" field becomes a Left.
          get(doc, "record").map(d =>
            BinRecord(
              doc[BsonValue]("_id")
            , d.asDocument()
            )
          ).toRight(
            s"Unable to get record: $id"
          )
        case None => Left(s"Unable to find doc $filters")
      }
    })
  }

  def onUndelete(
      cxt: ActionContext
    , doc: Document
  ): Task[Either[String, Unit]] = {
    val etl = cxt.recordEditor.etlIntegration
    // Both names must be non-blank, or the undelete succeeds with no ETL call.
    if (etl.chainSetName.trim.nonEmpty && etl.onUndelete.trim.nonEmpty) {
      log.info(s"onUndelete ${etl.onUndelete}")
      ETLUtil.onEvent(cxt.user, etl.chainSetName, etl.onUndelete, doc)
    } else Task.now(Right(()))
  }
}
