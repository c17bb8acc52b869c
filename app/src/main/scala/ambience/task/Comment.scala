/*
 * Holds one comment and decodes it from a JSON object with the fields _id, who, when and text.
 */
package ambience.task

import io.circe.{Decoder, HCursor}

final case class Comment(_id: String, who: String, when: Long, text: String)

object Comment {

  /**
   * Decoding stops at the first missing or mistyped field.
   */
  implicit val decoder: Decoder[Comment] = (c: HCursor) =>
    for {
      _id  <- c.downField("_id").as[String]
      who  <- c.downField("who").as[String]
      when <- c.downField("when").as[Long]
      text <- c.downField("text").as[String]
    }
    yield Comment(_id, who, when, text)
}
