/*
 * Wraps a text line to a width by laying its spans end to end, keeping those whose right edge
 * fits, and breaking the first one that overflows. apply does the layout, calls breakText on the
 * overflowing span, then recurses on the remainder plus the following spans. breakText uses chop
 * to find where the width is exceeded.
 */
package ambience
package layout
package text

object WordWrap {

  def apply[T : FontMeasurer](line: TextLine[T], width: Float): Vector[TextLine[T]] =
    if (line.width <= width) Vector(line)
    else {
      // For example, spans 30 and 50 wide become 0 to 30 and 30 to 80.
      val state = line.spans.foldLeft(WrapState[T](0f, Vector.empty[Span[T]])) {
        case (state, text) =>
          WrapState[T](state.end + text.width, state.steps :+ Span(text, state.end, state.end + text.width))
      }
      val (fit, dontFit) = state.steps.span(_.to <= width)
      dontFit match {
        case Vector() => Vector(line)
        case Vector(head, tail @ _*) =>
          // Breaking is forced only when no earlier span fits, so the line gets at least one
          // character.
          val (left, right) = breakText(head.text, width - head.from, fit.isEmpty)
          Vector(TextLine(fit.map(_.text)) :+ left) ++ apply(right +: TextLine(tail.map(_.text).toVector), width)
        case _ => Vector.empty
      }
    }

  // Splits at the last whitespace that fits; when forced and there is none, splits mid-word.
  def breakText[T : FontMeasurer](text: Text[T], width: Float, force: Boolean): (Text[T], Text[T]) = {
    val exact = chop(text, width)
    val logical = exact.value.lastIndexWhere(_.isWhitespace) match {
      case n if n > 0 => text.copy(value = text.value.substring(0, n))
      // The last character is dropped because it pushed the prefix past the width.
      case _ if force => exact.copy(value = text.value.substring(0, math.max(1, exact.value.length - 1)))
      case _ => text.copy(value = "")
    }
    val rest = trimLeft(text.value.substring(logical.value.length))
    (logical, text.copy(value = rest))
  }

  def trimLeft(str: String): String = str.dropWhile(_.isWhitespace)

  // Shortest prefix that is wider than the given width, or the whole text if none is.
  def chop[T : FontMeasurer](text: Text[T], width: Float): Text[T] =
    // Prefixes are measured lazily, so measuring stops at the first one that is too wide.
    text.value.indices.to(LazyList)
      .map { idx =>
        val span = text.value.substring(0, idx)
        (span, FontMeasurer.width(text.font, span))
      }
      .find {
        case (_, w) => w > width
      }
      .map {
        case (str, _) => text.copy(value = str)
      }
      .getOrElse(text)

  final case class WrapState[T : FontMeasurer](end: Float = 0f, steps: Vector[Span[T]] = Vector.empty)
  final case class Span[T : FontMeasurer](text: Text[T], from: Float, to: Float)
}
