/*
 * Holds one layout cell that spans a range of headers on each axis and carries JSON content, which
 * is changed only by copying the cell. The companion object derives circe codecs for it.
 */
package ambience.layout

import io.circe._
import io.circe.derivation._

final case class Cell(
    cellId: String,
    xFrom: HeaderId,
    xTo: HeaderId,
    yFrom: HeaderId,
    yTo: HeaderId,
    content: CellContent) {
  def withContentJson(json: Json) = copy(content = content.copy(json = json))

  /**
   * Passes the current JSON to fn and returns a new Cell, leaving this one unchanged.
   */
  def mapContentJson(fn: Json => Json) =
    copy(content = content.copy(json = fn(content.json)))
}

object Cell {
  implicit val encoder: Encoder[Cell] = ConfiguredEncoder.derived[Cell](using Configuration.default)
  implicit val decoder: Decoder[Cell] = ConfiguredDecoder.derived[Cell](using Configuration.default)
}
