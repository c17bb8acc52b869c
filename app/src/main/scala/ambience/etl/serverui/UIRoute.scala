/*
 * Serves the designer's two POST routes for a user. withBody decodes the JSON body into its
 * request type. withPanelBuilder finds the PanelBuilder registered for the posted step's type and
 * calls it with a context of the user and the chain set id. A body that isn't JSON or doesn't
 * decode answers bad request. A step type without a panel builder logs a warning and answers not
 * found. A Left from savePanel answers bad request with its message.
 */
package ambience.etl
package serverui

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute}
import io.circe.{Decoder, Json}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

/**
 * The designer's step panels: load-ui builds the settings panel of the step posted in a LoadUI,
 * save-ui reads a SaveUI's panel results back into the step and answers with the updated step.
 */
class UIRoute(module: ETLDesignerModule) extends LoggingHelper2 {

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.pathOnly(POST, "load-ui", withBody[LoadUI](loadUI(user, _))),
    GravityRoute.pathOnly(POST, "save-ui", withBody[SaveUI](saveUI(user, _)))
  )

  def loadUI(user: User, load: LoadUI): Task[GravityResponse] =
    withPanelBuilder(user, load.stepPos) { (builder, cxt) =>
      builder.buildPanel(cxt, load.stepPos.step).map(panel => GravityResponse.json(panel.asJson))
    }

  def saveUI(user: User, save: SaveUI): Task[GravityResponse] =
    withPanelBuilder(user, save.stepPos) { (builder, cxt) =>
      builder.savePanel(cxt, save.stepPos.step, save.results).map {
        case Right(step) => GravityResponse.json(step.asJson)
        case Left(msg)   => BadRequestResponse(msg)
      }
    }

  def withPanelBuilder(user: User, pos: ETLStepPosition)(
    fn: (PanelBuilder, PanelBuilder.Context) => Task[GravityResponse]
  ): Task[GravityResponse] =
    // Only builders registered as PanelBuilder are found here; other step types get not found.
    StepBuilderRegistry.getPanelBuilder(pos.step.stepType) match {
      case Some(builder) => fn(builder, PanelBuilder.Context(user, ChainSetId(pos.chainSetId)))
      case None =>
        log.warn(s"${module.id}: no panel for step type ${pos.step.stepType.id}")
        NotFoundResponseT(s"No panel for ${pos.step.stepType.id}")
    }

  private def withBody[A: Decoder](fn: A => Task[GravityResponse]): Handler = request =>
    // jsonT yields None when the body can't be parsed as JSON, which gives the second bad request.
    GravityHelper.jsonT(request).flatMap {
      case Some(json) =>
        json.as[A] match {
          case Right(a)  => fn(a)
          case Left(err) => BadRequestResponseT(s"Can't read request: ${err.getMessage}")
        }
      case None => BadRequestResponseT("Can't parse json")
    }
}
