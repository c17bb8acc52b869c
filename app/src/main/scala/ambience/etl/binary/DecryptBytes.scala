/*
 * Builds an ETL step that decrypts one binary field of each streamed record and stores the
 * plaintext bytes in another field. build lays the step's JSON over the CipherLogic.InfoJson
 * defaults, decodes the result into CipherLogic.Info, and on success returns run, partly applied,
 * as the flow. Each record gets its own cipher parameters from CipherLogic.getParams before
 * decryption. Panel building and saving are handed to CipherLogic.
 */
package ambience
package etl
package binary

import scala.util.{Success, Failure}

import cats.syntax.either._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary

import ambience.bson._
import panel._
import serverui.PanelBuilder

//-------------------------------------------------------------------------------------------------
// Decrypts the specified field of each record using the specified algorithm

object DecryptBytes extends PanelBuilder {

//-------------------------------------------------------------------------------------------------

  def build(
    cxt:  Builder.Context,
    step: ETLStep
  ): Either[BuildError, BsonFlow] = (CipherLogic.InfoJson deepMerge step.json).as[CipherLogic.Info]
    .bimap(err => error(step)(err), run(cxt))

  def run(cxt: Builder.Context)(info: CipherLogic.Info)(from: Observable[ETLRecord]) =
    // If either field name is empty, no record is decrypted: the whole stream goes to logStart
    // with a debug note.
    if      (info.field.isEmpty)  cxt.logStart(from, LogMessage.Debug("field is empty"))
    else if (info.result.isEmpty) cxt.logStart(from, LogMessage.Debug("result is empty"))
    else from mapEval { doc =>
      CipherLogic.getParams(doc, info) match {
        case Right(params) => (BsonETL.get(doc, info.field) match {
          // Only BsonBinary values are decrypted; an absent field or any other BSON type falls
          // through to return the record unchanged.
          case Some(b: BsonBinary) =>
            // Try covers both decryption and the write into info.result, so an exception from
            // either reaches the Failure branch.
            scala.util.Try(BsonETL.put(doc, info.result, BsonBinary(
              CipherLogic.decrypt(info.algorithm, params, b.getData)
            ))) match {
              case Success(newDoc) => Task now newDoc
              case Failure(ex) =>
                cxt.logRecord(doc, LogMessage.Debug(s"Error: $ex reading ${info.field}"))
            }
          case _ => Task now doc
        })
        // Records whose parameters cannot be resolved are passed to logRecord with getParams's
        // message at Debug level.
        case Left(msg) => cxt.logRecord(doc, LogMessage.Debug(msg))
    }}

//=================================================================================================
// UI
//=================================================================================================

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    CipherLogic.buildPanel(cxt, step)

  def savePanel(
    cxt:     PanelBuilder.Context,
    step:    ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = CipherLogic.savePanel(cxt, step, results)

  /**
   * Identifier under which this step type is registered.
   */
  val stepType = ETLStepType("binary.DecryptBytes")
}
