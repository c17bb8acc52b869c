/*
 * Adds a new record through a record editor. It resolves the user's editor context, checks that
 * adding is allowed, and converts the submitted JSON fields plus the added and last-modified
 * logging fields into a BSON document. It then runs optional ETL validation, inserts the document,
 * writes an audit entry, and fires an optional ETL on-add event. The steps are chained in EitherT,
 * so the first Left message stops all later steps.
 */
package ambience.recordeditor.editor

import java.util.{Date, UUID}

import ambience.recordeditor.Model
import ambience.recordeditor.Model.NewRecord
import ambience.recordeditor.audit.Audit.Added
import ambience.recordeditor.audit.DiffPair
import cats.data.EitherT
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import org.mongodb.scala.bson._

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data
import com.alvator.mongodb.JsonTransformer

import ambience.module.UserDB.User
import REUtil._

import cats.instances.string._

import io.circe.Json
import monix.eval.Task

object RecordAdd extends LoggingHelper2 {

  def apply(user: User, newRecord: NewRecord): Task[Either[String, BsonValue]] = {

    val result: EitherT[Task, String, BsonValue] = for {
      cxt ← EitherT(ActionContext(user, newRecord.recordEditorId))
      // A Left here ends the chain before any document is built or inserted.
      _   ← EitherT { Task{ if (cxt.recordEditor.canAdd) Right(()) else Left("Add disallowed") } }
      doc ← EitherT.right { Task{ buildBsonDocument(cxt, newRecord.fields) } }
      // Validation runs before the insert, so a rejecting chain keeps the document out of the
      // collection.
      _   ← EitherT { validate(cxt, doc) }
      // Insert errors are recovered into Left messages through recoverMsg instead of failing the
      // Task.
      addedId  ← EitherT { cxt.cltn.insertOneT(doc)
        .map( r ⇒ Right[String, BsonValue](r.getInsertedId) )
        .onErrorRecoverWith { case x ⇒ recoverMsg(x) }
      }
      _   ← EitherT { buildAuditT(cxt, idToString(addedId), DiffPair(None, Some(doc)), Added) }
      // The on-add chain gets the document with its inserted _id; a Left from it still makes the
      // whole result Left after the insert and audit have happened.
      _   ← EitherT { onAdd(cxt, doc.updated("_id" → addedId)) }
    } yield addedId

    result.value
  }

  /**
    * Function applies data types to convert each value to BSON.
    */
  def buildBsonDocument(cxt: ActionContext, records: List[(Model.Field, Json)]): Document = {
    val now = System.currentTimeMillis()
    // Added and last-modified fields share one timestamp, so both carry the same time.
    val addedFields = LoggingUtil.buildAddedList(LoggingUtil.getAdded(cxt), now)
    val lastModifiedFields = LoggingUtil.buildLastModifiedList(LoggingUtil.getLastModified(cxt), now)

    // When the editor configures no _id field, forall on None gives true, so adding an _id is
    // allowed.
    val canAdd = cxt.recordEditor.fields.find(_.field.path == "_id").forall(_.canAdd)
    val (id, nonIdRecords) = records.partition( _._1.path == "_id")

    // build fields other than _id
    //
    val bsonFields = (nonIdRecords ++ addedFields ++ lastModifiedFields) map {
      case (field, value) ⇒ field.path → jsonToBsonOpt(field.dataType, value)
    }

    // Only the first submitted _id entry is used; any others are dropped.
    val idBsonOpt = id.headOption map { case (idField, value) ⇒
      buildId(value, idField.dataType, canAdd)
    }

    // Add id to doc and we are good to go.
    //
    updateBsonDoc(Document(), bsonFields ++ idBsonOpt.toList)
  }

  def buildId(value: Json, dataType: Data.Type, canAdd: Boolean = true): (String, Option[BsonValue]) = "_id" → {
    dataType match {
      // When the editor disallows adding _id, a submitted string value is ignored and a random
      // UUID string is used instead.
      case Data.StringType if ! canAdd ⇒ Some(BsonString(UUID.randomUUID().toString))
      // A non-numeric value, or one not convertible to BigDecimal, gives None.
      case Data.DecimalType ⇒ value.asNumber flatMap { _.toBigDecimal map { dec ⇒ BsonDecimal128(dec) } }
      case Data.BooleanType |
           Data.DocumentType | Data.ArrayType |
           Data.BinaryType |
           Data.IdType |
           Data.Unknown ⇒ None
      case Data.TimestampType ⇒
        // A numeric timestamp is taken as epoch millis, anything else is converted as is.
        //
        value.asNumber flatMap { _.toLong } match {
          case Some(dateLong) ⇒ Some(BsonDateTime(new Date(dateLong)))
          case _              ⇒ Some(JsonTransformer.toBson(value))
        }
      case _ ⇒ Some(JsonTransformer.toBson(value))
    }
  }

  /*__________________________________ ETL __________________________________*/

  def validate(cxt: ActionContext, doc: Document): Task[Either[String, Unit]] = {
    cxt.recordEditor.etlIntegration match {
      // Validation runs only when both the chain set name and validateAdd are non-blank; otherwise
      // it passes.
      case etl if etl.chainSetName.trim.nonEmpty && etl.validateAdd.trim.nonEmpty ⇒
        log.info("validateAdd " + etl.validateAdd)
        ETLUtil.validate(cxt.user, etl.chainSetName, etl.validateAdd, doc)
      case _                                                                      ⇒ Task.now(Right(()))
    }
  }

  def onAdd(cxt: ActionContext, doc: Document): Task[Either[String, Unit]] = {
    cxt.recordEditor.etlIntegration match {
      // The same both-non-blank rule applies to the onAdd chain name.
      case etl if etl.chainSetName.trim.nonEmpty && etl.onAdd.trim.nonEmpty ⇒
        log.info("onAdd " + etl.onAdd)
        ETLUtil.onEvent(cxt.user, etl.chainSetName, etl.onAdd, doc)
      case _                                                                      ⇒ Task.now(Right(()))
    }
  }

}
