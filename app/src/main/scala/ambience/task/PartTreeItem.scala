/*
 * Represents one node of a part tree and converts it to and from a JSON object with part, depth
 * and children fields; both codecs recurse through children.
 */
package ambience
package task

import io.circe.Decoder.Result
import io.circe.{Decoder, Encoder, HCursor, Json}

import scala.Int
import io.circe.syntax._

final case class PartTreeItem(part: Part, depth: Int, children: Vector[PartTreeItem])

object PartTreeItem {
  implicit val encoder: Encoder[PartTreeItem] = new Encoder[PartTreeItem] {
    // recursive: children are encoded with this same encoder
    override def apply(a: PartTreeItem): Json = Json.obj(
      "part" -> a.part.asJson,
      "depth" -> Json.fromInt(a.depth),
      "children" -> Json.fromValues(a.children.map(apply))
    )
  }
  /**
   * Reads the same three fields; a missing or mistyped field at any level fails decoding of the
   * whole item.
   */
  implicit val decoder: Decoder[PartTreeItem] = new Decoder[PartTreeItem] {
    override def apply(c: HCursor): Result[PartTreeItem] = for {
      part <- c.downField("part").as[Part]
      depth <- c.downField("depth").as[Int]
      children <- c.downField("children").as[Vector[PartTreeItem]]
    } yield PartTreeItem(part, depth, children)
  }
}
