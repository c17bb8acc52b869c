/*
 * Users and roles convert to an Access tagged "User" or "Role"; AllUserRoles merges collections
 * without duplicates or keeps only listed users.
 */
package ambience.reportportal

final case class Access(accessType: String, id: String, name: String)

trait Accessor extends Product with Serializable {
  val name: String
  def asAccess: Access
}

final case class User(id: String, name: String) extends Accessor {
  override def asAccess: Access = Access("User", id, name)
}

final case class Role(id: String, name: String) extends Accessor {
  override def asAccess: Access = Access("Role", id, name)
}

final case class AllUserRoles(allUsers: List[User], allRoles: List[Role]) {
  /**
   * Distinct keeps first occurrences, so this side's order leads.
   */
  def +(other: AllUserRoles) = {
    val users = (allUsers ++ other.allUsers).distinct
    val roles = (allRoles ++ other.allRoles).distinct
    AllUserRoles(users, roles)
  }

  def retainUsers(users: List[User]) = {
    // Users match on both id and name; roles are kept unchanged.
    val set = users.toSet
    AllUserRoles(
      allUsers filter set.contains,
      allRoles,
    )
  }
}
