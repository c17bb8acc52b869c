/*
 * Wraps a status string and reads and writes it as a bare JSON string, using one implicit object
 * that is both the circe Encoder and the Decoder.
 */
package ambience.ocr.validation

import io.circe._

final case class Status(value: String) extends AnyVal

object Status {
  implicit val codec: Encoder[Status] with Decoder[Status] = new Encoder[Status] with Decoder[Status] {
    override def apply(a: Status): Json =
      Json.fromString(a.value)

    override def apply(c: HCursor): Decoder.Result[Status] =
      c.as[String](Decoder.decodeString).map(s => Status(s))
  }
}
