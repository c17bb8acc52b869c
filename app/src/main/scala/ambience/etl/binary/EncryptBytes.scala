/*
 * Builds an ETL step that encrypts one field of each streamed record and stores the ciphertext as
 * binary in another field. Configuration is decoded the same way as for decryption, by laying the
 * step JSON over CipherLogic.InfoJson defaults. The stream-level run resolves per-record
 * parameters and turns the source value into bytes. It then hands those bytes to the record-level
 * run, which encrypts and writes them. UI panels delegate to CipherLogic.
 */
package ambience
package etl
package binary

import scala.util.{Failure, Success}

import cats.syntax.either._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

import ambience.bson._
import panel._
import serverui.PanelBuilder

//-------------------------------------------------------------------------------------------------
// Encrypts the specified field (which may be a string or binary value) of each record
// using the specified algorithm

object EncryptBytes extends PanelBuilder {

//-------------------------------------------------------------------------------------------------

  def build(
    cxt:  Builder.Context,
    step: ETLStep
  ): Either[BuildError, BsonFlow] = (CipherLogic.InfoJson deepMerge step.json).as[CipherLogic.Info]
    .bimap(err => error(step)(err), run(cxt))

  def run(cxt: Builder.Context)(info: CipherLogic.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty source or result field name skips encryption for the whole stream and only logs at
    // start.
    if      (info.field.isEmpty)  cxt.logStart(from, LogMessage.Debug("field is empty"))
    else if (info.result.isEmpty) cxt.logStart(from, LogMessage.Debug("result is empty"))
    else from mapEval { doc =>
      CipherLogic.getParams(doc, info) match {
        case Right(params) => BsonETL.get(doc, info.field) match {
          case Some(src: BsonBinary) =>
            run(cxt, doc, info, params, src.getData)
          case Some(src: BsonString) =>
            // Strings are encrypted as their UTF-8 bytes, so "abc" becomes three input bytes; the
            // result is binary either way.
            run(cxt, doc, info, params, src.getValue.getBytes("UTF-8"))
          // Absent fields and other BSON types leave the record as it was.
          case _ => Task now doc
        }
        // Parameter failures are logged at Warn level here, while the decrypt step logs them at
        // Debug.
        case Left(msg) => cxt.logRecord(doc, LogMessage.Warn(msg))
    }}

  /**
   * Shared by the binary and string branches: encrypts the given bytes and writes them into
   * info.result. Any exception from encryption or from the write is caught by Try and logged at
   * Error level, and the result is whatever logRecord returns.
   */
  def run(
    cxt:    Builder.Context,
    doc:    ETLRecord,
    info:   CipherLogic.Info,
    params: CipherLogic.Params,
    b:      Array[Byte]
  ): Task[ETLRecord] = scala.util.Try(BsonETL.put(doc, info.result, BsonBinary(
    CipherLogic.encrypt(info.algorithm, params, b)
  ))) match {
    case Success(newDoc) => Task now newDoc
    case Failure(ex) =>
      cxt.logRecord(doc, LogMessage.Error(s"Error: $ex reading ${info.field}"))
  }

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
  val stepType = ETLStepType("binary.EncryptBytes")
}
