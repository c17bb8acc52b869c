package ambience.etl
package serverui

import ambience.module.UserDB.User
import ambience.panel.Panel
import io.circe.{DecodingFailure, Json}
import monix.eval.Task

/** A step builder that also draws the step's settings panel in the designer and reads it back. */
trait PanelBuilder extends Builder {
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel]

  /** Right: the step with its settings taken from the panel's results; Left: why they don't fit. */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]]

  // The implicit keeps error(step) meaning the curried form of Builder
  def error(step: ETLStep, err: DecodingFailure)(implicit d: DummyImplicit): BuildError = error(step)(err)
}

object PanelBuilder {
  /** Who edits the step, and in which chain set. */
  final case class Context(user: User, chainSetId: ChainSetId)
}
