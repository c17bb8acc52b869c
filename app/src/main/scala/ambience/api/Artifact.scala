/*
 * Converts artifacts and their connections to and from JSON with circe, wrapping each string field
 * in its own value class. A connection's target is either an Id or a Name, stored under an "id" or
 * "name" key. The artifact codecs hand each element of "connections" to the connection codecs.
 */
package ambience.api

import io.circe._

object Artifact {
  final case class Type(value: String) extends AnyVal
  final case class Id(value: String)   extends AnyVal
  final case class Name(value: String) extends AnyVal
  final case class Url(value: String)  extends AnyVal
  final case class Connection(targetType: Type, target: Id | Name)

  implicit val connectionEncoder: Encoder[Connection] = new Encoder[Connection] {
    override def apply(a: Connection): Json = a match {
      // For example, Connection(Type("repo"), Id("42")) encodes as
      // {"targetType":"repo","id":"42"}, while a Name target writes a "name" key instead.
      case Connection(targetType, Id(id)) =>
        Json.obj("targetType" -> Json.fromString(targetType.value), "id"     -> Json.fromString(id))
      case Connection(targetType, Name(name)) =>
        Json.obj("targetType" -> Json.fromString(targetType.value), "name"   -> Json.fromString(name))
    }
  }
  // A connection targets an id when one is present, otherwise it falls back to a name
  implicit val connectionDecoder: Decoder[Connection] = new Decoder[Connection] {
    override def apply(c: HCursor): Decoder.Result[Connection] =
      // An "id" that is present but not a string also falls to the name branch, while a valid id
      // with a missing targetType fails without falling back.
      c.downField("id").as[String] match {
        case Right(id) =>
          c.downField("targetType").as[String].map(targetType => Connection(Type(targetType), Id(id)))
        case Left(_) =>
          for {
            targetType <- c.downField("targetType").as[String].map(Type(_))
            name       <- c.downField("name").as[String].map(Name(_))
          } yield Connection(targetType, name)
      }
  }

  /**
   * "connections" is always written, even when empty, since the decoder requires the field.
   */
  implicit val encoder: Encoder[Artifact] = new Encoder[Artifact] {
    override def apply(a: Artifact): Json = Json.obj(
      "artifactType" -> Json.fromString(a.artifactType.value),
      "id"           -> Json.fromString(a.id.value),
      "name"         -> Json.fromString(a.name.value),
      "url"          -> Json.fromString(a.url.value),
      "connections"  -> Json.fromValues(a.connections.map(connectionEncoder(_)))
    )
  }
  implicit val decoder: Decoder[Artifact] = new Decoder[Artifact] {
    override def apply(c: HCursor): Decoder.Result[Artifact] =
      // Either short-circuits, so only the first missing or non-string field is reported.
      for {
        artifactType <- c.downField("artifactType").as[String].map(Type(_))
        id           <- c.downField("id").as[String].map(Id(_))
        name         <- c.downField("name").as[String].map(Name(_))
        url          <- c.downField("url").as[String].map(Url(_))
        // The field must be present, and an empty array decodes to Nil.
        connections  <- c.downField("connections").as[List[Connection]]
      } yield Artifact(artifactType, id, name, url, connections)
  }
}

final case class Artifact(
    artifactType: Artifact.Type,
    id: Artifact.Id,
    name: Artifact.Name,
    url: Artifact.Url,
    connections: List[Artifact.Connection]
)
