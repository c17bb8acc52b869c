/*
 * Wraps a string id; its JSON form is a bare string, not an object.
 */
package ambience.task

import io.circe.{Decoder, Encoder, HCursor, Json}


object Blocker {

  implicit val encoder: Encoder[Blocker] = blocker => Json.fromString(blocker.id)

  implicit val decoder: Decoder[Blocker] = (c: HCursor) =>
    c.as[String].map(Blocker(_))


}


final case class Blocker(id: String) extends AnyVal
