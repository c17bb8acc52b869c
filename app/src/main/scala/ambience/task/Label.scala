package ambience.task

import io.circe._

// Labels are encoded as plain JSON strings
object Label {
  implicit val encoder: Encoder[Label] = (a: Label) => Json.fromString(a.name)
  /**
   * Any non-string JSON value fails to decode; an empty string is accepted.
   */
  implicit val decoder: Decoder[Label] = (c: HCursor) => c.as[String].map(Label(_))
}

final case class Label(name: String) extends AnyVal
