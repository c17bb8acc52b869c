package ambience.framework

import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.model.Filters

/**
 * Which documents a user may see: those the user owns (`owner` is the user's id) and those shared
 * with one of the user's enabled roles (`access.roles` holds the role's id).
 */
object URFilter2 {
  def roleIds(user: User): Set[String] = user.roles.filter(_.enabled).map(_.id)

  def accessFilter(user: User): Bson = {
    val owner = Filters.eq("owner", BsonString(user.id))
    val ids   = roleIds(user)
    if (ids.isEmpty) owner
    else Filters.or(owner, Filters.in("access.roles", ids.toSeq.map(BsonString(_)): _*))
  }

  def getAccessFilter(user: User): Task[Bson] = Task.now(accessFilter(user))

  def accessFilterT(user: User): Task[Bson] = getAccessFilter(user)

  /** The same rule for a codex collection. */
  def codexAccessFilter(user: User): CodexFilter = codexAccessFilter(user.id, roleIds(user))

  def codexAccessFilter(userId: String, ids: Set[String]): CodexFilter = {
    val owner = CodexFilter.Eq("owner", BsonString(userId))
    if (ids.isEmpty) owner
    else CodexFilter.Or(owner, CodexFilter.In("access.roles", ids.map(id => BsonString(id): BsonValue)))
  }
}
