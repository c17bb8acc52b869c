package ambience.etl
package result

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

/**
 * Marks a chain as callable over HTTP (the etl module's endpoint routes refuse chains without it).
 * Records pass through; its settings say what of the HTTP request goes into the chain's input.
 */
object HttpEndpoint extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("result.HttpEndpoint")

  /** retainHeaders adds the request headers, acceptLanguage the request's language, under "request". */
  final case class Info(retainHeaders: Boolean = false, acceptLanguage: Boolean = false)

  val InfoJson: Json = Info().asJson

  def getInfo(step: ETLStep): Info =
    InfoJson.deepMerge(step.json).as[Info].getOrElse(Info())

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), _ => Flow.bsonEmpty)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task {
    val info = getInfo(step)
    Panel(List(
      PanelItem.checkbox("retainHeaders", "Retain Headers", info.retainHeaders),
      PanelItem.checkbox("acceptLanguage", "Accept Language", info.acceptLanguage)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
}
