/*
 * Builds an ETL filter step that keeps records whose named BSON boolean field equals a configured
 * value. Its settings are decoded from the step's JSON, shown as an editable panel, and saved back
 * into the step.
 */
package ambience.etl.filter

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{ select, text }
import ambience.etl.{ BsonFlow, BuildError, ETLRecord, ETLStepType }
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import ambience.etl.ETLStep
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object BooleanFilter extends PanelBuilder {

  final case class Info(field: String = "", keepIf: Boolean = true)

  val stepType = ETLStepType("filter.Boolean")

  /**
   * A decode failure becomes a BuildError via error; on success, run is partially applied to the
   * decoded Info to form the flow.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step
      .json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(info)
      )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A record for which get returns None is dropped whatever keepIf is.
    from.filter(doc =>
      doc
        .get[org.bson.BsonBoolean](info.field)
        .map(_.getValue)
        .contains(info.keepIf)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to defaults: an empty field and keepIf true.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    val keepIf = select("keepIf", "Keep If", Json.fromBoolean(info.keepIf), Choices)
    Task {
      Panel(List(field, keepIf))
    }
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // Circe decode failures are reduced to their message text.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // -- Boring Stuff --

  val Choices = List(
    SelectChoice("true", Json.True),
    SelectChoice("false", Json.False)
  )
}
