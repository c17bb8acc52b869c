/*
 * Pairs a list of string ids with a list of role strings.
 */
package ambience.datasets

final case class SetRoles(ids: List[String], roles: List[String])
