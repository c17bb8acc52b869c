/*
 * Maps a watcher to and from a bare JSON string holding its name, not an object.
 */
package ambience.task

import cats.syntax.either._
import io.circe.{Decoder, Encoder, Json}

final case class Watcher(name: String) extends AnyVal
object Watcher {
  implicit val encoder: Encoder[Watcher] = new Encoder[Watcher] {
    def apply(a: Watcher): Json = Json.fromString(a.name)
  }
  implicit val decoder: Decoder[Watcher] = new Decoder[Watcher] {
    final def apply(c: io.circe.HCursor): Decoder.Result[Watcher] =
      // Non-string JSON fails with circe's decoding error.
      c.as[String].map(Watcher.apply)
  }
}
