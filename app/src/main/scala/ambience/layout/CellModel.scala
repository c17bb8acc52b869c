/*
 * Models a layout cell as x and y bounds plus content that pairs raw JSON with a style; circe
 * codecs for content and style are derived with the default configuration.
 */
package ambience.layout

import io.circe.*
import io.circe.derivation.*

case class CellModel(
  xFrom:   Int,
  xTo:     Int,
  yFrom:   Int,
  yTo:     Int,
  content: CellContent)

final case class CellContent(json: Json, style: CellStyle)

object CellContent:
  implicit val encoder: Encoder[CellContent] = ConfiguredEncoder.derived[CellContent](using Configuration.default)
  implicit val decoder: Decoder[CellContent] = ConfiguredDecoder.derived[CellContent](using Configuration.default)

case class CellLocation(x: HeaderIndex, y: HeaderIndex)

case class CellStyle(cascade: List[String] = Nil, styles: Option[Styles] = None):
  /**
   * Existing style values win on key clashes, because the right operand of `++` overrides, so
   * merging color=blue into color=red keeps red.
   */
  def withProperties(map: Map[String, String]): CellStyle =
    val newStyles = styles match
      case Some(s) => s.copy(map ++ s.values)
      // Without prior styles, the given properties become the styles.
      case None    => Styles(map)

    copy(styles = Some(newStyles))

object CellStyle:
  implicit val encoder: Encoder[CellStyle] = ConfiguredEncoder.derived[CellStyle](using Configuration.default)
  implicit val decoder: Decoder[CellStyle] = ConfiguredDecoder.derived[CellStyle](using Configuration.default)
