/*
 * Defines an ETL step that replaces nulls in fields matching a regex with a fixed decimal value.
 * Its settings round-trip as JSON: buildPanel shows them with defaults, savePanel stores the
 * edited results back into the step, and build decodes them into a flow that hands the work to
 * NullCategory.replaceNulls.
 */
package ambience.etl.nullops

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDecimal128

object NullsToDecimal extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.NullsToDecimal")

  case class Info(fieldRegex: String = ".*", value: String = "0")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to Info(), so the panel shows the match-all ".*"
    // and "0" instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("fieldRegex", "Field RegEx", info.fieldRegex)
    val value = PanelItem.decimal128("value", "Value", info.value, true)
    Task(Panel(List(field, value)))
  }

  def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json)
  : Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson))
  }

  // Replaces nulls in fields matching the regex with the configured decimal value
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    NullCategory.replaceNulls(cxt, info.fieldRegex, BsonDecimal128(info.value))(from)

  def build(cxt: Builder.Context, step: ETLStep)
  : Either[BuildError, BsonFlow] =
    // Unlike buildPanel, a decode failure here becomes a BuildError rather than defaulting; on
    // success, run is applied to the context and settings, leaving the input stream to be
    // supplied.
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info))
}
