/*
 * Configures and runs an ETL step that replaces nulls in the fields matching a regex with a fixed
 * BsonInt32. buildPanel decodes the step's JSON into Info to prefill a text and an integer input,
 * and savePanel decodes submitted values back into Info and stores them as the step's JSON. build
 * decodes the same JSON into the flow that run passes to NullCategory.replaceNulls.
 */
package ambience.etl.nullops

import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object NullsToInt extends PanelBuilder with LoggingHelper2 {
  case class Info(fieldRegex: String = ".*", value: Int = 0)

  override val stepType = ETLStepType("null.NullsToInt")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Undecodable settings fall back to the defaults
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.integer("value", "Value", info.value)
    Task(Panel(List(field, value)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json) = Task {
    // A decode failure yields Left with the circe message, and copy keeps the step's other fields.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Replaces nulls in the fields matching fieldRegex with the configured integer
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    NullCategory.replaceNulls(cxt)(info.fieldRegex, BsonInt32(info.value))(from)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Unlike buildPanel, undecodable JSON does not fall back to defaults; it fails the build
    // through error(step, _).
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info)(_))
}
