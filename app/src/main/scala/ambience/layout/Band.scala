/*
 * A named band whose row lengths and start positions are read lazily from its row header,
 * serialized with derived circe codecs.
 */
package ambience.layout

import io.{circe => cir}
import cir.derivation.{ConfiguredDecoder => CDecoder, ConfiguredEncoder => CEncoder}

final case class Band
( name: String = "",
  height: Int = Constants.BandHeight,
  rowHeader: Header =
    Header(2L, Vector(HeaderItem(1L, Length(Constants.RowWeight)))),
  cells: Vector[Cell] = Vector.empty )
{ lazy val rowLengths = rowHeader.items.map { item => item.length }
  lazy val rowStarts = rowHeader.buildStarts()
  // an empty row header falls back to a total of 1000
  lazy val heightMultiplier =
    height.toDouble/(rowStarts.lastOption.getOrElse(1000))
}
object Band
{ implicit val encoder: cir.Encoder[Band] = CEncoder.derived(using cir.derivation.Configuration.default)
  implicit val decoder: cir.Decoder[Band] = CDecoder.derived(using cir.derivation.Configuration.default)
}
