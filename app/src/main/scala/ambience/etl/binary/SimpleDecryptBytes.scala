/*
 * Builds an ETL step that decrypts a binary field in each record and writes the plain bytes, still
 * as binary, to another field. Settings come from the step's JSON laid over
 * SimpleCipherLogic.InfoJson. For each record, SimpleCipherLogic.getSecretField supplies the
 * secret, and AESCipher decrypts the bytes at info.field. Panel editing is handed to
 * SimpleCipherLogic.
 */
package ambience.etl.binary

import scala.util.{Failure, Success, Try}

import monix.eval.Task
import monix.reactive.Observable

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import org.mongodb.scala.bson.BsonBinary

import com.alvator.arch.LogMessage

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.binary.SimpleCipherLogic.Info
import ambience.etl.serverui.PanelBuilder
/*_*/
object SimpleDecryptBytes extends PanelBuilder {
  val stepType: ETLStepType =
    ETLStepType("binary.SimpleDecryptBytes")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // circe's deepMerge lets the argument's keys win, so keys the step sets override InfoJson and
    // keys it omits fall back to InfoJson.
    val json = SimpleCipherLogic.InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError through error(step). On success, run is partly applied
    // and waits for the input stream.
    json.as[Info].bimap(error(step), info => run(cxt)(info))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // When the field or result name is empty, no cipher work is set up and the stream goes to
    // cxt.logStart with a debug note.
    if      (info.field .isEmpty) cxt.logStart(from, LogMessage.Debug(s"field is empty"))
    else if (info.result.isEmpty) cxt.logStart(from, LogMessage.Debug(s"result is empty"))
    else from.mapEval { doc =>
      SimpleCipherLogic.getSecretField(doc, info) match {
        case Right(secret) =>
          BsonETL.get(doc, info.field) match {
            case Some(b: BsonBinary) =>
              // Try wraps both the decrypt and the put, so an exception from either is logged for
              // that record instead of failing the stream.
              Try(BsonETL.put(doc, info.result, BsonBinary(ambience.framework.AESCipher.decrypt(secret, b.getData)))) match {
                case Success(newDoc) => Task.now(newDoc)
                case Failure(ex)     => cxt.logRecord(doc, LogMessage.Error(s"Error: $ex reading ${info.field}"))
              }
            // A missing field, or a value that is not BsonBinary, leaves the record unchanged.
            case _ => Task.now(doc)
          }
        case Left(msg) => cxt.logRecord(doc, LogMessage.Debug(msg))
      }
    }

  import ambience.etl.serverui.PanelBuilder.Context
  import ambience.panel.Panel

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = SimpleCipherLogic.buildPanel(cxt, step)

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    SimpleCipherLogic.savePanel(cxt, step, results)
}
/*_*/
