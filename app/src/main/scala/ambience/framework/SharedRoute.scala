/*
 * Maps HTTP paths to SharedManager requests for one user and turns each Either result into a JSON
 * response or a message response; route folds the list into one route.
 */
package ambience.framework

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.{BadRequestResponseT, GET, Handler, POST}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json

/**
 * The HTTP routes of a SharedManager's documents: GET `data` (all), GET `data/<id>`,
 * POST `data` (save the json body under its `_id`), POST `data-delete/<id>`.
 */
class SharedRoute(mgr: SharedManager) {
  import SharedManager._

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(GET, "data", _ => mgr(GetAll(user)).map(reply)),
    GravityRoute.path(GET, "data/*", GravityHelper.seg1 { id => _ => mgr(Get(user, id.value)).map(reply) }),
    GravityRoute.pathOnly(POST, "data", GravityHelper.withJsonBody { json => _ =>
      // The body's `_id` must be a string that is not blank, and it is trimmed: {"_id":" a "}
      // saves under "a", and the manager rewrites the stored `_id` to match. A missing, non-string
      // or blank `_id` gives a bad request.
      json.hcursor.get[String]("_id") match {
        case Right(id) if id.trim.nonEmpty => mgr(Update(user, id.trim, json)).map(reply)
        case _                             => BadRequestResponseT("Missing _id")
      }
    }),
    GravityRoute.path(POST, "data-delete/*", GravityHelper.seg1 { id => _ => mgr(Delete(user, id.value)).map(reply) })
  )

  def route(user: User): GravityRoute = GravityRoute.all(GravitySystem.fromRoutes(routes(user)))

  private def reply(result: Either[LogMessage, Json]): GravityResponse = result match {
    case Right(json) => GravityResponse.json(json)
    case Left(msg)   => GravityHelper.toResponse(msg)
  }
}
