package ambience.form

import io.circe.Json
import io.circe.parser.parse

/** One choice for a dropdown, radio buttons, etc. */
final case class Choice(
    /** Option label */
    title: String,
    /** Value to store */
    value: String,
    /** Freeform metadata */
    extras: Json
)

object Choice {

  val Pattern =
    """^\[((?:\\\]|[^\]])*)\](.*)$""".r

  val EmptyJson: Json =
    Json.obj()

  /** Parses `[title{extras}]value`; anything else is both title and value */
  def fromString(s: String): Choice =
    s match {
      case Pattern(titleExtras, value) =>
        val trimmed =
          titleExtras.trim
        // E.g. "[Red{"c":1}]r" gives title Red, value r and extras {"c":1}.
        apply(title(trimmed).replace("\\]", "]"), value, extras(trimmed))

      case _ =>
        apply(s, s, EmptyJson)
    }

  def title(s: String): String =
    if (s.endsWith("}")) s.takeWhile(_ != '{')
    else s

  def extras(s: String): Json =
    // Braces that don't parse fall back to an empty object, yet title still drops them.
    if (s.endsWith("}")) parse(s.dropWhile(_ != '{')).getOrElse(EmptyJson)
    else EmptyJson

  def toString(ch: Choice): String = {
    val Choice(title, value, extras) =
      ch
    if (extras == EmptyJson) {
      // Writes the bare value so fromString reads it back as both title and value.
      if (title == value) {
        value
      } else {
        s"[${title.replace("]", "\\]")}]$value"
      }
    } else {
      s"[${title.replace("]", "\\]")}${extras.noSpaces}]$value"
    }
  }
}
