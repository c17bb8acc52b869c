/*
 * Serves a GET route at "list" that answers with the keys of CSPMap as a JSON array of strings.
 */
package ambience.cms

import ambience.gravity.ContentSecurityPolicy.CSPMap
import ambience.module.UserDB.User
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.{GET, Handler}
import io.circe.Json
import monix.eval.Task

object CSPRoute {

  def route(user: User): Handler = GravitySystem.fromRoutes(
    List(GravityRoute.path(GET, "list", getCSPSeg(user)))
  )

  def getCSPSeg(user: User): Handler = (_: GravityRequest) =>
    // Sorting gives the list a stable lexicographic order, whatever order the map's keys come in.
    val arr = Json.fromValues(CSPMap.keys.toList.sorted.map(Json.fromString))
    Task(GravityResponse.json(arr))

}
