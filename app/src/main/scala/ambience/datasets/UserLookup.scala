/*
 * Maps the four elx-user placeholder keys to JSON built from the given user; other keys are
 * undefined.
 */
package ambience
package datasets

import module.UserDB.User

import io.circe.Json

object UserLookup {
  def apply(user: User): PartialFunction[String, Json] = Function unlift { s =>
    run(user)(s)
  }

  def run(user: User)(s: String): Option[Json] =
    s match {
      case "elx-userOid"       => Some(Json obj "$oid" -> Json.fromString(user.id))
      case "elx-userId"        => Some(Json fromString user.id)
      // Lists only enabled roles, by name.
      case "elx-userRoleNames" => Some(Json fromValues user.roles.filter(_.enabled).map(r => Json.fromString(r.name)))
      case "elx-userName"      => Some(Json fromString user.name)

      case _ => None
    }
}
