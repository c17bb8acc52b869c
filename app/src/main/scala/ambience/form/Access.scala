package ambience.form

/** Which roles have access */
final case class Access(roles: Set[String])

object Access {
  /**
   * Holds no roles, so no role is granted access.
   */
  val empty: Access = apply(Set.empty)
}
