/*
 * Holds an ordered list of integer x/y midpoints with copy-returning insert and remove, plus
 * derived circe JSON codecs for points and list.
 */
package ambience.businessrules.model

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder}

final case class ChoicePathGeometry(midPoints: List[ChoicePathGeometry.MidPoint] = Nil) {

  def withPoint(idx: Int, pt: ChoicePathGeometry.MidPoint): ChoicePathGeometry =
    // Inserts without replacing anything: List(a, b) with idx 1 gives List(a, pt, b), and an idx
    // past the end appends.
    copy(midPoints.patch(idx, List(pt), 0))

  def withoutPoint(pt: ChoicePathGeometry.MidPoint): ChoicePathGeometry =
    // Drops every point with equal x and y, not just the first.
    copy(midPoints.filterNot(_ == pt))
}

object ChoicePathGeometry {

  final case class MidPoint(x: Int, y: Int)

  object MidPoint {
    implicit val encoder: Encoder[MidPoint] = deriveEncoder
    implicit val decoder: Decoder[MidPoint] = deriveDecoder
  }

  implicit val encoder: Encoder[ChoicePathGeometry] = deriveEncoder
  implicit val decoder: Decoder[ChoicePathGeometry] = deriveDecoder
}
