/*
 * Loads the users from the user database without blocking, and answers with a JSON object that
 * maps each user's key to that user's name.
 */
package ambience.ownership

import ambience.framework.UserRoleInfo2.loadUsers
import ambience.module.UserDB
import ambience.ownership.OwnershipModule.jsonResponse
import com.alvator.arch.Elixir
import com.alvator.gravity.GravityResponse
import monix.eval.Task

object ReassignmentChoices {
  def apply(): Task[GravityResponse] =
    loadUsers(Elixir.get[UserDB]).map { userMap =>
      val keyValuePairs = userMap.toSeq.map { pair =>
        // Each user becomes one string field, named by the key's value.
        pair._1.value -> io.circe.Json.fromString(pair._2.name)
      }
      jsonResponse(io.circe.Json.obj(keyValuePairs: _*))
    }
}
