/*
 * Builds an ETL step that passes each record through Util.addToElxPublic with a configured list of
 * field names. The step's JSON holds an Info carrying that list. explain and buildPanel decode it
 * leniently, falling back to an empty list. savePanel writes the panel results back as the step's
 * JSON, and build decodes strictly, turning a failure into a BuildError.
 */
package ambience.workflow
package etl

import cats.implicits._
import monix.eval.Task
import monix.reactive.Observable

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

import com.alvator.arch.LoggingHelper2

object AddToElxPublic extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("workflow.AddToElxPublic")

  final case class Info(fields: List[String] = Nil)

  override def explain(step: ETLStep): Task[Option[String]] = {
    val json: Json = step.json

    // Undecodable JSON gives an empty list rather than an error, so the description still renders,
    // with nothing inside the pre tags.
    val info = json.as[Info].toOption.getOrElse(Info())

    Task.now(Some("Copy <pre>" + info.fields.mkString(", ") + "</pre> from elxEvent to elxPublic"))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json: Json = step.json

    val info = json.as[Info].toOption.getOrElse(Info())

    val output = PanelItem.textList("fields", "Fields", info.fields)

    Task(Panel(List(output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with its message. On success only the step's json changes,
      // re-encoded from Info, so keys outside Info are dropped.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      Util.addToElxPublic(info.fields, doc)
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = step.json
    // Unlike explain and buildPanel, a decode failure here fails the build through error(step, _)
    // instead of using a default.
    json.as[Info].bimap(error(step, _), info => run(cxt, info)(_))
  }
}
