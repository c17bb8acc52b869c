/*
 * Decodes a binary field of each record into a string, using a charset name read from another
 * field of the same record, and stores it in a result field. build parses the step's JSON into
 * Info and returns a flow that hands each stream to run. buildPanel and savePanel show and save
 * the same three Info fields through a panel. If any field name is empty, run only passes the
 * stream to cxt.logStart with a debug message. Records that lack bytes or an encoding string go to
 * cxt.logRecord instead.
 */
package ambience
package etl
package binary

import ambience.bson.BsonETL
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonString
import scala.util._
import ambience.panel.Panel
import serverui._

object BytesToStringField extends PanelBuilder {
  /**
   * With the defaults, encodingField and result are empty, so run takes an empty-name branch
   * rather than converting.
   */
  final case class Info(
      field: String = "bytes",
      encodingField: String = "",
      result: String = ""
  )

  val stepType = ETLStepType("binary.BytesToStringField")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A JSON decoding failure becomes a BuildError through error(step). Success yields a function
    // from the input stream to run's output.
    step.json.as[Info].bimap(error(step), { info => from =>
      run(cxt)(info)(from)
    })

  def run(cxt: Builder.Context)(info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    // The names are checked in order (field, encodingField, result), so the first empty one
    // decides the logged message.
    if (info.field.isEmpty) {
      cxt.logStart(from, LogMessage.Debug("field is empty"))
    }
    else if (info.encodingField.isEmpty) {
      cxt.logStart(from, LogMessage.Debug("encoding field is empty"))
    }
    else if (info.result.isEmpty) {
      cxt.logStart(from, LogMessage.Debug("result is empty"))
    }
    else {
      from.mapEval { doc =>
        BsonETL.get(doc, info.field) match {
          case Some(b: BsonBinary) =>
            BsonETL.get(doc, info.encodingField) match {
              case Some(encoding: BsonString) =>
                // Try covers an unknown charset name thrown by decode as well as any failure from
                // put.
                Try(BsonETL.put(doc, info.result,
                  BsonString(decode(b.getData, encoding.getValue)))
                ) match {
                  case Success(newDoc) => Task.now(newDoc)
                  case Failure(ex) =>
                    cxt.logRecord(doc, LogMessage.Error(
                      s"Error: $ex reading ${info.field} with encoding ${encoding.getValue}"))
                }
              case _ =>
                cxt.logRecord(doc, LogMessage.Error(
                  s"No encoding string available in ${info.encodingField}"))
            }
          // A missing or non-binary bytes value is logged only at debug level, while a missing
          // encoding is logged as an error.
          case _ =>
            cxt.logRecord(doc, LogMessage.Debug(
              s"No bytes available in ${info.field}"))
        }
      }
    }

  def decode(bytes: Array[Byte], encoding: String): String =
    // The JVM resolves encoding as a charset name, for example "UTF-8". An unsupported name throws
    // UnsupportedEncodingException.
    new String(bytes, encoding)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unparseable JSON falls back to Info(), so the panel shows "bytes" and two empty fields.
    val info = step.json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("field", "Bytes Field", info.field)
    val encoding =
      PanelItem.text("encodingField", "Encoding Field", info.encodingField)
    val result = PanelItem.text("result", "Result Field", info.result)
    Task(Panel(items = List(field, encoding, result)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: io.circe.Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decoding failure returns circe's message as Left. Success replaces only the step's json
    // and keeps its other fields.
    results.as[Info].bimap(_.message, { info =>
      step.copy(json = info.asJson)
    })
  }
}
