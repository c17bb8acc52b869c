/*
 * Helpers that read workflow ids and state, and copy listed fields from a record's "elxEvent"
 * sub-document into its "elxPublic" or "elxPrivate" sub-document. The add variants overwrite each
 * copied field, while the merge variants go through mergeFields, which deep-merges documents. A
 * missing sub-document is treated as empty, and a field absent from elxEvent leaves the target as
 * it was.
 */
package ambience.workflow.etl

import ambience.api.Workflow._
import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import ambience.workflow.engine.JsonLenses.{ IdLens, WFIdLens }
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.parser._
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonDocument

object Util {
  /**
   * When the lens finds no id, the Left message embeds the whole JSON, so large inputs make long
   * log entries.
   */
  def getId(json: Json) : Either[LogMessage, WorkflowInstanceId] =
    IdLens.getOption(json).fold[Either[LogMessage, WorkflowInstanceId]](
      Left(LogMessage.Error(s"id not found in $json")))(id => Right(WorkflowInstanceId(id)))

  def getWorkflowId(json: Json): Either[LogMessage, WorkflowId] =
    WFIdLens.getOption(json).fold[Either[LogMessage, WorkflowId]](
      Left(LogMessage.Error(s"workflowId not found in $json")))(id => Right(WorkflowId(id)))

  /**
   * A missing "wfiState" and BSON whose JSON text fails to parse both give an empty JSON object
   * instead of an error.
   */
  def getState(doc: ETLRecord): Json = doc.get[BsonDocument]("wfiState").fold(Json.obj())(bsonDoc =>
    parse(bsonDoc.toJson).fold(_ => Json.obj(), identity))

  def addToElxPublic(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPublic = ETLRecord(doc.get[BsonDocument]("elxPublic").getOrElse(BsonDocument()))

    val elxEvent = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))

    // Each listed field found in elxEvent replaces the same path in elxPublic; for example, fields
    // List("a", "b") with elxEvent {a: 1} sets a to 1 and leaves b untouched.
    val result = fields.foldLeft[ETLRecord](elxPublic) { (holder, field) =>
      BsonETL.get(elxEvent, field)
        .fold(holder)(value => BsonETL.put(holder, field, value))
    }
    doc.updated("elxPublic", result)
  }

  def mergeToElxPublic(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPublic = ETLRecord(doc.get[BsonDocument]("elxPublic").getOrElse(BsonDocument()))

    val elxEvent = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))

    val result = mergeFields(fields, elxEvent, elxPublic)
    doc.updated("elxPublic", result)
  }

  def addToElxPrivate(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPrivate = ETLRecord(doc.get[BsonDocument]("elxPrivate").getOrElse(BsonDocument()))

    val elxEvent = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))

    val result = fields.foldLeft[ETLRecord](elxPrivate) { (holder, field) =>
      BsonETL.get(elxEvent, field)
        .fold(holder)(value => BsonETL.put(holder, field, value))
    }
    doc.updated("elxPrivate", result)
  }

  def mergeToElxPrivate(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPrivate = ETLRecord(doc.get[BsonDocument]("elxPrivate").getOrElse(BsonDocument()))

    val elxEvent = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))

    val result = mergeFields(fields, elxEvent, elxPrivate)
    doc.updated("elxPrivate", result)
  }

  def getElxParameters(doc: ETLRecord): ETLRecord =
    // A record with no "elxParameters" document falls back to its filtered root fields.
    doc.get[BsonDocument]("elxParameters").fold(getElxParametersFromRoot(doc))(ETLRecord(_))

  // Root fields without the ids, the states and any elx* entries
  def getElxParametersFromRoot(doc: ETLRecord): ETLRecord = {
    val l = List("_id", "workflowId", "states")
    // For example, a root of {_id, workflowId, states, elxEvent, name} keeps only name.
    doc.filterNot(pair => l.contains(pair._1) || pair._1.startsWith("elx"))
  }

  def cleanResult(doc: ETLRecord): ETLRecord = {
    val l = List("elxPrivate", "elxHistory")
    // Only these two top-level keys are dropped, and every other field passes through.
    doc.filterNot(pair => l.contains(pair._1))
  }

  // Copies the fields across, deep-merging documents into existing documents
  def mergeFields(fields: List[String], from: ETLRecord, to: ETLRecord): ETLRecord =
    fields.foldLeft[ETLRecord](to) { (holder, field) =>
      BsonETL.get(from, field).map {
        // A deep merge happens only when both the incoming and the existing values are documents,
        // with the existing one passed first. Any other pairing is simply replaced by the incoming
        // value.
        case vdoc: BsonDocument => BsonETL.get(holder, field) match {
          case Some(odoc: BsonDocument) =>
            BsonETL.put(holder, field, BsonETL.deepMerge(odoc, vdoc))

          case _ => BsonETL.put(holder, field, vdoc)
        }

        case value => BsonETL.put(holder, field, value)
      }.getOrElse(holder)
    }
}
