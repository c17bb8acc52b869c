/*
 * Wraps one line to the rect's width and places the wrapped lines in the rect. The block is placed
 * vertically by its total height, and each line is placed horizontally by its own width. The
 * resulting positions record each line's bottom edge.
 */
package ambience.layout.text

import ambience.layout.{Alignment, Style}

object TextLayout {
  final case class Position[T](line: TextLine[T], x: Float, y: Float)

  implicit val ordering: Ordering.Float.TotalOrdering.type = Ordering.Float.TotalOrdering

  def apply[T: FontMeasurer](rect: Rect, style: Style, line: TextLine[T]): TextLayout[T] = {
    val lines: Vector[TextLine[T]] = WordWrap(line, rect.width)
    val h: Float = height(lines)

    val y: Float = style.alignment.vertical match {
      case Alignment.Top => rect.y
      case Alignment.Bottom => rect.y + rect.height - h
      // For example, rect.y 0, height 100 and h 40 give y 30.
      case Alignment.Middle => rect.y + (rect.height - h) / 2
    }

    // Running sum of line heights across the map, so lines stack downward with no spacing.
    var vy: Float = y
    val positions = lines.map { line =>
      val x: Float = style.alignment.horizontal match {
        case Alignment.Left => rect.x
        case Alignment.Right => rect.x + rect.width - line.width
        case Alignment.Center => rect.x + (rect.width - line.width) / 2
      }

      // Each position's y is the bottom edge of its line
      vy += line.height

      Position(line, x, vy)
    }

    TextLayout(positions)
  }

  def width[T](lines: Vector[TextLine[T]]): Float =
    lines.map(_.width).max

  def height[T](lines: Vector[TextLine[T]]): Float =
    lines.map(_.height).sum
}

final case class TextLayout[T](positions: Vector[TextLayout.Position[T]])
