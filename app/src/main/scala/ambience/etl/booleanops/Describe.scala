/*
 * Turns a boolean field of each record into one of two configured strings. The step's settings
 * live in its JSON as an Info. buildPanel shows them as four text fields, savePanel decodes the
 * edited results back into that JSON, and build decodes the same JSON into the record-mapping flow
 * returned by run.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl.Builder
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.etl.serverui.PanelItem
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonString

object Describe extends PanelBuilder with LoggingHelper2 {
  case class Info(input: String = "", yesValue: String = "True", noValue: String = "False", output: String = "")

  override def stepType: ETLStepType = ETLStepType("boolean.Describe")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that fails to decode shows the defaults rather than failing the panel.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val inputs = PanelItem.text("input", "Boolean Field", info.input)
    val yesF   = PanelItem.text("yesValue", "If True Change To:", info.yesValue)
    val noF    = PanelItem.text("noValue", "If False Change To", info.noValue)

    val outputSep = PanelItem.text("output", "Output Field", info.output)
    Task(Panel(List(inputs, yesF, noF, outputSep)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Both strings are built once per flow, not once per record.
    val yesValue = BsonString(info.yesValue)
    val noValue  = BsonString(info.noValue)
    from.map { record =>
      readBooleanOp(record, info.input) match {
        case Some(true)  => BsonETL.put(record, info.output, yesValue)
        case Some(false) => BsonETL.put(record, info.output, noValue)
        // When readBooleanOp yields None, the record passes through with no output field written.
        case _           => record
      }
    }
  }

  /**
   * A decode error becomes a BuildError, and a decoded Info partially applies run into the flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json
    .as[Info]
    .bimap(err => error(step, err), run)
}
