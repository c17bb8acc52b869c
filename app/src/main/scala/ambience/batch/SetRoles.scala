/*
 * Holds a list of ids alongside a list of role strings.
 */
package ambience.batch

final case class SetRoles(ids: List[String], roles: List[String])
