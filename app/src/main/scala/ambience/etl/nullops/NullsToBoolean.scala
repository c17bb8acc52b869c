/*
 * Defines an ETL step that replaces nulls in fields matching a regex with one fixed boolean. Its
 * Info settings are shown in a two-item panel, saved back into the step's JSON, and decoded again
 * at build time to make the record-stream transform.
 */
package ambience.etl.nullops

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
import org.mongodb.scala.bson.BsonBoolean

object NullsToBoolean extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.NullsToBoolean")

  case class Info(fieldRegex: String = ".*", value: Boolean = false)
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that fails to decode falls back to defaults, so the panel still opens with ".*"
    // and false.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.checkbox("value", "True/False", info.value)
    Task(Panel(List(field, value)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message on the Left; a success replaces the step's JSON.
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  /**
   * Curried so build can supply cxt and info and return the remaining stream function as the flow.
   */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    NullCategory.replaceNulls(cxt, info.fieldRegex, BsonBoolean(info.value))(from)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decoding fails only here at build time; at run time Info is already valid.
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
}
