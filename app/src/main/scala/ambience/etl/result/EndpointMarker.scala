/*
 * Chain markers with no settings: each object passes a ChainSetAPI marker whose id becomes its
 * step type. It builds Flow.bsonEmpty, shows an empty panel and saves the step unchanged.
 */
package ambience.etl
package result

import ambience.api.ChainSetAPI
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.Json
import monix.eval.Task

/** A step with no settings that marks its chain for a use (ChainSetAPI's markers); records pass through. */
abstract class EndpointMarker(marker: ChainSetAPI.Marker) extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType(marker.id)

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = Right(Flow.bsonEmpty)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now(Panel(Nil))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task.now(Right(step))
}

object DatasetEndpoint extends EndpointMarker(ChainSetAPI.DatasetEndpoint)

object ValidationEndpoint extends EndpointMarker(ChainSetAPI.ValidationEndpoint)

object RedirectEndpoint extends EndpointMarker(ChainSetAPI.RedirectEndpoint)
