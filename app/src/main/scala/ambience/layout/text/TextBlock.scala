/*
 * Measures a non-empty stack of wrapped lines for overall width and height.
 */
package ambience.layout.text

final case class TextBlock[T: FontMeasurer](lines: Vector[TextLine[T]], lineSpacing: Float = 0) {
  if (lines.isEmpty)
    throw new RuntimeException("Empty lines")

  implicit val ordering: Ordering.Float.TotalOrdering.type = Ordering.Float.TotalOrdering

  val width: Float = lines.map(_.width).max

  /**
   * Heights 10 and 12 with spacing 2 give 12 + 14 - 2 = 24.
   */
  val height: Float = lines.map(_.height + lineSpacing).sum - lineSpacing
}
