/*
 * Sealed style values: a color kept as an rgb string, or a boolean flag.
 */
package ambience.richtext

sealed trait StyleValue

object StyleValue {
  final case class Color(rgb: String) extends StyleValue
  final case class Flag(value: Boolean) extends StyleValue
}
