/*
 * Builds an ETL step that encrypts a field in each record and writes the ciphertext as binary to
 * another field. Settings come from the step's JSON laid over SimpleCipherLogic.InfoJson. Both
 * binary and string sources go through the second run overload, which calls AESCipher.encrypt with
 * the secret from SimpleCipherLogic.getSecretField. Panel editing is handed to SimpleCipherLogic.
 */
package ambience.etl.binary

import scala.util.{Failure, Success, Try}

import monix.eval.Task
import monix.reactive.Observable

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import org.bson.BsonString
import org.mongodb.scala.bson.BsonBinary

import com.alvator.arch.LogMessage

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.binary.SimpleCipherLogic.Info
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import ambience.framework.AESCipher
/*_*/
object SimpleEncryptBytes extends PanelBuilder {
  val stepType: ETLStepType =
    ETLStepType("binary.SimpleEncryptBytes")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = SimpleCipherLogic.InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step), info => run(cxt)(info))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if      (info.field .isEmpty) cxt.logStart(from, LogMessage.Debug(s"field is empty"))
    else if (info.result.isEmpty) cxt.logStart(from, LogMessage.Debug(s"result is empty"))
    else from.mapEval { doc =>
      SimpleCipherLogic.getSecretField(doc, info) match {
        case Right(secret) => {
          BsonETL.get(doc, info.field) match {
            case Some(b: BsonBinary) => run(cxt, doc, info, secret, b.getData)
            // A string is turned into its UTF-8 bytes before encryption, so "ab" becomes the two
            // bytes 0x61 0x62. The result is always stored as BsonBinary.
            case Some(s: BsonString) => run(cxt, doc, info, secret, s.getValue.getBytes("UTF-8"))
            // Any other value type, or an absent field, leaves the record unchanged.
            case _ => Task.now(doc)
          }
        }
        // A failed secret lookup is logged for the record at Warn level, where the decrypt step
        // uses Debug.
        case Left(msg) => cxt.logRecord(doc, LogMessage.Warn(msg))
      }
    }

  /**
   * Shared by the binary and string branches. Try wraps both the encrypt and the put, so an
   * exception from either is logged for that record instead of ending the stream.
   */
  def run(cxt: Context, doc: ETLRecord, info: Info, secret: AESCipher.Secret, b: Array[Byte]): Task[ETLRecord] =
    Try(BsonETL.put(doc, info.result, BsonBinary(AESCipher.encrypt(secret, b)))) match {
      case Success(newDoc) => Task.now(newDoc)
      case Failure(ex)     => cxt.logRecord(doc, LogMessage.Error(s"Error: $ex reading ${info.field}"))
    }

  import ambience.etl.serverui.PanelBuilder.Context

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = SimpleCipherLogic.buildPanel(cxt, step)

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    SimpleCipherLogic.savePanel(cxt, step, results)
}
/*_*/
