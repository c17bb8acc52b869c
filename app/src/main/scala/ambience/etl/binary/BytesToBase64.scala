/*
 * Defines an ETL step that Base64-encodes the bytes of a binary field in each record and stores
 * the text under another field, plus a two-field settings panel for it. `build` decodes the step's
 * JSON into `Info` and returns `run`, partly applied, as the stream transform; `buildPanel` and
 * `savePanel` read and write that same `Info` JSON.
 */
package ambience
package etl.binary

import scala.util.{ Failure, Success, Try }

import cats.implicits._
import com.alvator.arch._
import io.circe._, io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.codec.binary.Base64
import org.bson.BsonBinary
import org.mongodb.scala.bson._

import ambience.etl.{ BuildError, Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType }
import ambience.panel.Panel
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.bson.BsonETL

object BytesToBase64 extends PanelBuilder {
  /**
   * With these defaults `result` is empty, so `run` encodes nothing until a result field is set.
   */
  final case class Info (field: String = "bytes", result: String = "")

  val stepType : ETLStepType = ETLStepType("binary.BytesToBase64")

  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A JSON decoding failure becomes a `BuildError`; success yields `run(cxt)(info)`, which maps
    // a record stream to a record stream.
    step.json .as[Info] .bimap (err => error(step, err), info => run(cxt)(info))
  }

  def run (cxt: Builder.Context) (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (info.field.nonEmpty && info.result.nonEmpty)
      from .mapEval (doc =>
        BsonETL.get (doc, info.field) match {
          // Only `BsonBinary` values are encoded; a missing field or any other type passes the
          // record through unchanged.
          case Some(b: BsonBinary) =>
            Try (BsonETL.put (doc, info.result,
              BsonString(Base64.encodeBase64String(b.getData)))) match {

                case Success(newDoc) => Task(newDoc)
                // If `put` throws, the record goes to `logRecord` rather than being updated.
                case Failure(ex)     =>
                  cxt .logRecord (doc, LogMessage.Debug("Error: " + ex
                    + " reading " + info.field))
              }
          case _ => Task(doc)
        })
    else if (info.field.isEmpty) cxt .logStart (from, LogMessage.Debug("field is empty"))
    else if (info.result.isEmpty) cxt .logStart (from, LogMessage.Debug("result is empty"))
    else from
  }

  def buildPanel (cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to the default `Info`, so the panel still opens.
    val info   = step.json.as[Info] .toOption .getOrElse(Info())
    val fields = List (
      PanelItem.text ("field", "Bytes Field", info.field),
      PanelItem.text ("result", "Result Field", info.result))
    Task (Panel (fields))
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // A decode failure returns circe's message as `Left`; success replaces the step's JSON with
      // the re-encoded `Info`.
      results.as[Info] .bimap (err => err.message,
        info => step.copy (json = info.asJson))
    }
  }
}
