/*
 * Holds a list of ids together with a single Boolean value b.
 */
package ambience.batch

final case class SetEnabled(ids: List[String], b: Boolean)
