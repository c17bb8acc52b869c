/*
 * Saves an edit to one stored record and returns the result. apply finds the editor context and
 * the stored document by id, then overlays the edited values and last-modified fields onto it. It
 * runs optional ETL validation, replaces the stored document, writes an Edited audit entry with
 * the before and after documents, and fires an optional ETL on-edit hook. Each step returns
 * Task[Either[String, _]] and is chained through EitherT, so the first Left stops every later
 * step. For example, a failed validation means no replace, no audit and no hook.
 */
package ambience.recordeditor.editor

// <AMBIENCE stdmods>
import _root_.cats.data.EitherT
import _root_.monix.eval.Task
import _root_.org.bson.BsonValue
import _root_.org.bson.conversions.Bson
// </AMBIENCE stdmods>

import com.alvator.arch.LoggingHelper2

object RecordEdit extends LoggingHelper2 {
  import org.mongodb.scala.bson.collection.immutable.Document

  import ambience.module.UserDB.User
  import ambience.recordeditor.Model.EditRecord
  import ambience.recordeditor.audit.Audit
  import ambience.recordeditor.audit.DiffPair

  def retainKeepFields(cxt: ActionContext, doc: Document): Document = {
    val keep = getKeepFields(cxt)
    doc.filter(kv => keep.contains(kv._1))
  }

  /**
   * The returned set holds "_id" plus each configured field path, with duplicates merged.
   */
  def getKeepFields(cxt: ActionContext): Set[String] = ("_id" :: cxt.recordEditor.fields.map(_.field.path)).toSet

  def getDocById(cxt: ActionContext, id: BsonValue, keepFields: List[String] = Nil): Task[Either[String, Document]] = {
    import org.mongodb.scala.model.{Filters, Projections, Aggregates}

    val filterAgg = Aggregates.`match`(Filters.eq("_id", id))
    // without keep fields the whole document is returned
    val agg =
      if (keepFields.isEmpty) filterAgg :: Nil
      else {
        val bson: Bson = Aggregates.project(Projections.include(keepFields:_*))
        filterAgg :: bson :: Nil
      }

    // When no document matches the id, the empty Option becomes a Left with a message.
    cxt.cltn.aggregateO(agg: _*).firstOptionL.map(_.toRight(s"Unable to save record. Document with id $id not found"))
  }

  def buildAfter(cxt: ActionContext, rec: EditRecord, doc: Document): Task[Either[String, Document]] = {
    // Each edited JSON value is converted to BSON using the data type of its field.
    val lsBsonField = rec.fields.map { case (field, value) => field.path -> REUtil.jsonToBsonOpt(field.dataType, value) }

    val now = System.currentTimeMillis()
    val lastModifiedFields = LoggingUtil.buildLastModifiedList(LoggingUtil.getLastModified(cxt), now)
    val lastModifiedBson = lastModifiedFields.map { case (field, value) => field.path -> REUtil.jsonToBsonOpt(field.dataType, value) }

    // The edited fields and the last-modified fields go into one list that is applied to a copy of
    // the fetched document.
    val updatedDoc = REUtil.updateBsonDoc(doc, lsBsonField ++ lastModifiedBson)

    Task.now(Right(updatedDoc))
  }

  def doSaveEdit(cxt: ActionContext, id: BsonValue, updatedDoc: Document): Task[Either[String, Document]] = {
    import org.mongodb.scala.model.Filters

    // The whole stored document matched by _id is replaced, and a thrown error is turned into a
    // result by REUtil.recoverMsg.
    cxt.cltn.replaceOneT(Filters.eq("_id", id), updatedDoc)
      .map(_ => Right(updatedDoc))
      .onErrorRecoverWith { case e => REUtil.recoverMsg(e) }
  }

  def validate(cxt: ActionContext, doc: Document): Task[Either[String, Unit]] = {
    val etl = cxt.recordEditor.etlIntegration

    // The hook runs only when both the chain set name and the hook name are non-blank after
    // trimming. Otherwise the step succeeds as a no-op.
    if (etl.chainSetName.trim.nonEmpty && etl.validateEdit.trim.nonEmpty) {
      log.info(s"validateEdit ${etl.validateEdit}")
      ETLUtil.validate(cxt.user, etl.chainSetName, etl.validateEdit, doc)
    } else Task.now(Right(()))
  }

  def onEdit(cxt: ActionContext, doc: Document): Task[Either[String, Unit]] = {
    val etl = cxt.recordEditor.etlIntegration

    if (etl.chainSetName.trim.nonEmpty && etl.onEdit.trim.nonEmpty) {
      log.info(s"onEdit ${etl.onEdit}")
      ETLUtil.onEvent(cxt.user, etl.chainSetName, etl.onEdit, doc)
    } else Task.now(Right(()))
  }

  //--------------------------------------------------------------------------------------------------------------------

  def apply(user: User, rec: EditRecord): Task[Either[String, Document]] = {
    val result = for {
      cxt       <- EitherT(ActionContext(user, rec.recordEditorId))
      id        <- EitherT(Task(IDUtil.bsonId(rec.recordId).toRight(s"Unable to save record. Id ${rec.recordId} not found")))
      // No keep fields are passed here, so the full document is fetched and kept as the audit's
      // before image.
      docBefore <- EitherT(getDocById(cxt, id))
      docAfter  <- EitherT(buildAfter(cxt, rec, docBefore))
      _         <- EitherT(validate(cxt, docAfter))
      _         <- EitherT(doSaveEdit(cxt, id, docAfter))
      _         <- EitherT(REUtil.buildAuditT(cxt, REUtil.idToString(id), DiffPair(Some(docBefore), Some(docAfter)), Audit.Edited))
      _         <- EitherT(onEdit(cxt, docAfter))

    } yield retainKeepFields(cxt, docAfter)
    result.value
  }
}
