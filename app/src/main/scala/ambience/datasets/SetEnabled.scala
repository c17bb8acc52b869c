/*
 * Pairs a list of string ids with a single Boolean flag b.
 */
package ambience.datasets

final case class SetEnabled(ids: List[String], b: Boolean)
