package ambience.framework

import ambience.module.UserDB
import com.alvator.arch.Elixir
import monix.eval.Task

/**
 * The ids and names of all users and roles, used to show names where documents store ids
 * (owner, access.roles).
 */
object UserRoleInfo2 {
  final case class UserId(value: String)
  final case class RoleId(value: String)

  final case class UserName(id: String, name: String)
  final case class RoleName(id: String, name: String)

  final case class Info(users: Map[UserId, UserName], roles: Map[RoleId, RoleName])

  def userDB: UserDB = Elixir.get[UserDB]

  def load: Task[Info] = {
    val db = userDB
    for {
      users <- loadUsers(db)
      roles <- loadRoles(db)
    } yield Info(users, roles)
  }

  def loadUsers(db: UserDB): Task[Map[UserId, UserName]] =
    db.getUserIdNames.map(u => UserId(u.id) -> UserName(u.id, u.name)).toListL.map(_.toMap)

  def loadRoles(db: UserDB): Task[Map[RoleId, RoleName]] =
    db.getRoleIdNames.map(r => RoleId(r.id) -> RoleName(r.id, r.name)).toListL.map(_.toMap)

  /** A user id counts as valid when a user with that id exists. */
  def isValid(userId: UserId): Task[Boolean] =
    userDB.getUserById(userId.value).map(_.isDefined)
}
