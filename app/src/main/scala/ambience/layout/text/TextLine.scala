/*
 * Keeps a row of text spans, measuring its width as their sum and its height as the tallest span,
 * and ignores empty text when spans are added.
 */
package ambience.layout.text

final case class TextLine[T: FontMeasurer](spans: Vector[Text[T]]):
  implicit val ordering: Ordering.Float.TotalOrdering.type = Ordering.Float.TotalOrdering
  lazy val width        = spans.map(_.width).sum
  /**
   * A line with no spans throws here, because max fails on an empty Vector.
   */
  lazy val height       = spans.map(_.height).max

  // Appending or prepending empty text leaves the line unchanged
  def :+(text: Text[T]) =
    if text.value.isEmpty
    then this
    else TextLine(spans :+ text)

  def +:(text: Text[T]) =
    if text.value.isEmpty
    then this
    else TextLine(text +: spans)
