package ambience.module

import monix.eval.Task
import monix.reactive.Observable

/** The users, roles and privileges known to the platform. Registered by the sign-in module. */
trait UserDB {
  import UserDB._

  def getUserById(id: String): Task[Option[User]]
  def getUserByName(name: String): Task[Option[User]]
  def getUserIdNames: Observable[UserIdName]

  def getRoles: Observable[Role]
  def getRoleIdNames: Observable[RoleIdName]
  def getRoleByName(name: String): Task[Option[Role]]
  def getRoleById(id: String): Task[Option[Role]] = getRoles.findL(_.id == id)
  def getUsersWithRole(role: Role): Observable[UserIdName]

  def getPrivileges: Observable[Privilege]
  def getPrivilege(name: String): Task[Option[Privilege]]
  def getUsersWithPrivilege(privilege: Privilege): Observable[UserIdName]
  def addPrivilege(name: String, description: String): Task[Privilege]
}

object UserDB {
  /** A user with its roles and the names of the privileges it holds. */
  final case class User(
    id: String,
    name: String,
    email: String,
    roles: Set[Role],
    privileges: Set[String],
    enabled: Boolean
  )

  /** privilegeIds: the entries of the role's privileges array, as ids. */
  final case class Role(id: String, name: String, enabled: Boolean, privilegeIds: List[String] = Nil)

  final case class RoleIdName(id: String, name: String, enabled: Boolean = true)

  final case class UserIdName(id: String, name: String, enabled: Boolean)

  final case class Privilege(id: String, name: String, description: String)

  /** A disabled user counts as no user. */
  def filterEnabled(user: Task[Option[User]]): Task[Option[User]] = user.map(_.filter(_.enabled))
}
