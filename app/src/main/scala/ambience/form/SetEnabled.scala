/*
 * Immutable form data pairing a list of ids with one Boolean flag b.
 */
package ambience.form

final case class SetEnabled(ids: List[String], b: Boolean)
