/*
 * Immutable page layout of styled bands with a column header, lazily derived column lengths,
 * column starts and a width scale factor, plus circe JSON codecs.
 */
package ambience.layout

import ambience.layout.Constants.ColumnWeight
import io.circe.*
import io.circe.derivation.*

// Layout consists of 'bands' of content, which are then divided into cells.

final case class Layout(
  serialCellId: Int                     = 1,
  direction: String                     = "ltr",
  colHeader: Header                     = Header(2, Vector(HeaderItem(1, Length(ColumnWeight)))),
  width: Int                            = Constants.LayoutWidth,
  styles: Map[String, StyleSet]         = Map.empty,
  bands: Vector[Band]                   = Vector.empty
):
  lazy val colLengths: Vector[Length]   = colHeader.items.map(item => item.length)
  lazy val colStarts: Vector[Int]       = colHeader.buildStarts()
  /**
   * Divides width by the last column start, or by 1000 when there are no starts; for example, a
   * width of 2000 with no starts gives 2.0.
   */
  lazy val widthMultiplier: Double      = width.toDouble / colStarts.lastOption.getOrElse(1000)

  /**
   * Returns a new copy with the band appended at the end, so its lazy values are computed afresh.
   */
  def addBand(band: Band): Layout = this.copy(bands = bands :+ band)

object Layout:
  /**
   * Default configuration keeps JSON keys identical to the field names.
   */
  implicit val encoder: Encoder[Layout] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[Layout] = ConfiguredDecoder.derived(using Configuration.default)
