/*
 * Defines three task priorities whose numeric level sets both their sort order and their JSON
 * form, plus display labels, tooltips and colors.
 */
package ambience
package task

import io.circe._

sealed trait Priority extends Product with Serializable

object Priority {

  case object High extends Priority

  case object Normal extends Priority

  case object Low extends Priority

  val All = List[Priority](High, Normal, Low)

  /**
   * Compares by level, so High (1) sorts before Normal (5) and Low (10).
   */
  implicit val ordering: Ordering[Priority] =
    (a: Priority, b: Priority) => level(a).compareTo(level(b))

  def level(p: Priority) = p match {
    case High   => 1
    case Normal => 5
    case Low    => 10
  }

  implicit val encoder: Encoder[Priority] = (a: Priority) => Json.fromInt(level(a))

  /**
   * Reads the bare level number, so 5 decodes as Normal, while any other number such as 3 fails
   * with a DecodingFailure.
   */
  implicit val decoder: Decoder[Priority] =
    (c: HCursor) => c.as[Int].flatMap(i =>
      fromLevel(i).fold[Decoder.Result[Priority]](Left(DecodingFailure(s"Can't decode priority $i", Nil)))(Right(_)))

  /**
   * Inverse of level; only 1, 5 and 10 give a priority.
   */
  def fromLevel(level: Int): Option[Priority] =
    level match {
      case 1  => Some(High)
      case 5  => Some(Normal)
      case 10 => Some(Low)
      case _  => None
    }

  def label(p: Priority) = p match {
    case High   => "H"
    case Normal => "N"
    case Low    => "L"
  }

  def tip(p: Priority) = p match {
    case High   => "High Priority"
    case Normal => "Normal Priority"
    case Low    => "Low Priority"
  }

  def color(p: Priority) = p match {
    case High   => "#D18080"
    case Normal => "#8EA7C8"
    case Low    => "#B7A595"
  }

}
