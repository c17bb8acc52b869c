/*
 * Six fixed zoom levels from 25% to 150%, each convertible to an integer percentage, a label such
 * as "125%", and back. The circe codec writes a level as a bare JSON number and reads it by
 * decoding an Int and passing it to intToZoom.
 */
package workflow.model

import io.circe.{Decoder, Encoder, HCursor, Json}

sealed trait Zoom

object Zoom {
  implicit val codec: Encoder[Zoom] with Decoder[Zoom] = new Encoder[Zoom]
  with Decoder[Zoom] {
    final def apply(n: Zoom): Json = Json fromInt Zoom.toIntValue(n)

    final def apply(c: HCursor): Decoder.Result[Zoom] = {
      // Non-integer JSON yields a decoding error, but an integer outside the six levels, such as
      // 80, makes intToZoom throw a MatchError.
      c.as[Int] map Zoom.intToZoom
    }
  }

  def toIntValue(zoom: Zoom): Int = zoom match {
    case Zoom150 => 150
    case Zoom125 => 125
    case Zoom100 => 100
    case Zoom75  => 75
    case Zoom50  => 50
    case Zoom25  => 25
  }

  def toStringValue(zoom: Zoom): String = zoom match {
    case Zoom150 => "150%"
    case Zoom125 => "125%"
    case Zoom100 => "100%"
    case Zoom75  => "75%"
    case Zoom50  => "50%"
    case Zoom25  => "25%"
  }

  def intToZoom(zoom: Int): Zoom = zoom match {
    case 150 => Zoom150
    case 125 => Zoom125
    case 100 => Zoom100
    case 75  => Zoom75
    case 50  => Zoom50
    case 25  => Zoom25
  }
}

case object Zoom150 extends Zoom
case object Zoom125 extends Zoom
case object Zoom100 extends Zoom
case object Zoom75  extends Zoom
case object Zoom50  extends Zoom
case object Zoom25  extends Zoom
