/*
 * Configures and builds an ETL step that replaces nulls in fields whose names match a regex with a
 * fixed double. The panel methods convert between the step's stored JSON and Info, and build
 * decodes that same JSON into the record flow.
 */
package ambience.etl.nullops

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDouble

object NullsToDouble extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("null.NullsToDouble")

  case class Info(fieldRegex: String = ".*", value: String = "0")
  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the defaults, so a panel is still shown.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.double("value", "Value", info.value, true)

    Task(Panel(field :: value :: Nil))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with the circe message, and the step is left unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Replaces nulls in fields matching the regex with the configured value as a BSON double
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The value is kept as a string, so a non-numeric value such as "abc" throws here.
    NullCategory.replaceNulls(cxt, info.fieldRegex, BsonDouble(info.value.toDouble), from)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors become a BuildError, and success partially applies run as the flow.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info)
    )
}
