package ambience
package layout
package etl

/**
  * Formatted text, made of `Run`s of text which share the same formatting.
  */
class RichText(runs: List[RichText.Run]) {}

object RichText {
  sealed trait StyleKey
  sealed trait Style

  final case class Color(rgb: String) extends Style

  final case class Flag(value: Boolean) extends Style

  /**
   * Styles are keyed by StyleKey, so a run holds at most one style per key.
   */
  final case class Run(styles: Map[StyleKey, Style], text: String)
}
