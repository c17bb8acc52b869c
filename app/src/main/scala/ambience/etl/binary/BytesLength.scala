/*
 * Writes the byte length of a binary field into another field of each streamed record, and
 * supplies a UI panel to edit those two field names. build decodes the step's JSON into Info and
 * returns run partially applied as the flow. buildPanel reads the same JSON to prefill the panel.
 * savePanel decodes the edited values back into the step's JSON.
 */
package ambience.etl.binary

import ambience.bson.BsonETL.{get => getField, put => putField}
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder => PB, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonInt32

object BytesLength extends PB {

  final case class Info(
    field: String = "bytes",
    result: String = ""
  )

  val stepType: ETLStepType = ETLStepType("binary.BytesLength")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // If either name is empty, the stream only goes through cxt.logStart with a debug message and
    // no record is mapped.
    if (info.field.isEmpty)
      cxt.logStart(from, LogMessage.Debug(s"field is empty"))
    else if (info.result.isEmpty)
      cxt.logStart(from, LogMessage.Debug(s"result is empty"))
    else {
      // Store the byte count of a binary field; other records pass through unchanged
      from.map { doc =>
        getField(doc, info.field) match {
          // The array length is stored as a BsonInt32, so 16 bytes of data write 16.
          case Some(b: BsonBinary) => putField(doc, info.result, BsonInt32(b.getData.length))
          case _ => doc
        }
      }
    }

  def buildPanel(cxt: PB.Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to Info(), so the panel shows "bytes" and an empty
    // result field.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("field", "Bytes Field", info.field)
    val result = PanelItem.text("result", "Result Field", info.result)

    Task(Panel(List(field, result)))
  }

  /**
   * A decode failure becomes a Left with its message; on success only the step's json is replaced.
   */
  def savePanel(cxt: PB.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    )
}
