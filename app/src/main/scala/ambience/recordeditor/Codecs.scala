package ambience.recordeditor

import io.circe.generic.AutoDerivation
import io.circe.{Decoder, Encoder, Json}
import ambience.recordeditor.Model._

object Codecs extends AutoDerivation {
  implicit val encodeIntValue: Encoder[IntValue] = Encoder.instance {
    // None writes JSON null, which decodes back to IntValue(None).
    case IntValue(Some(value)) => Json.fromInt(value)
    case IntValue(None)        => Json.Null
  }
  // Anything that is not a valid Int decodes to an empty value
  implicit val decodeIntValue: Decoder[IntValue] = Decoder.instance(c =>
    c.as[Int] match {
      // Decoding never fails: a string such as "5" or a fraction becomes empty.
      case Left(_)      => Right(IntValue())
      case Right(value) => Right(IntValue(Some(value)))
    }
  )
  implicit val encodeDoubleValue: Encoder[DoubleValue] = Encoder.instance {
    // NaN and infinity are written as null, so they read back as empty.
    case DoubleValue(Some(value)) => Json.fromDoubleOrNull(value)
    case DoubleValue(None)        => Json.Null
  }

  // Invalid, NaN and infinite numbers decode to an empty value
  implicit val decodeDoubleValue: Decoder[DoubleValue] = Decoder.instance(c =>
    c.as[Double] match {
      case Left(_) => Right(DoubleValue())
      case Right(value) =>
        if (!value.isNaN && !value.isInfinity) Right(DoubleValue(Some(value)))
        else Right(DoubleValue())
    }
  )
}
