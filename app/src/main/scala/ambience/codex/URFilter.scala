package ambience.codex

import ambience.framework.URFilter2
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import monix.eval.Task

/** URFilter2's rule (owner, or one of the user's enabled roles in `access.roles`) for codex collections. */
object URFilter {
  def accessFilter(user: User): CodexFilter = URFilter2.codexAccessFilter(user)

  /** The rule for a user id and the ids of the user's enabled roles. */
  def getAccessFilter(userId: String, roleIds: Set[String]): CodexFilter = URFilter2.codexAccessFilter(userId, roleIds)

  def accessFilterT(user: User): Task[CodexFilter] = Task.now(accessFilter(user))

  def getAccessFilter(user: User): Task[CodexFilter] = accessFilterT(user)
}
