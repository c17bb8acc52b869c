/*
 * Immutable form data pairing a list of ids with a list of role strings.
 */
package ambience.form

final case class SetRoles(ids: List[String], roles: List[String])
