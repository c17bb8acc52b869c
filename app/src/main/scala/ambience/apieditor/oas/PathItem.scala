/*
 * Models an OpenAPI path item: one optional Operation per HTTP method, plus servers and parameters
 * shared by all of them, every field defaulting to None.
 */
package ambience.apieditor.oas

import ambience.apieditor.oas.parameters.Parameter
import ambience.apieditor.oas.servers.Server
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI Path Item Object: the operations available on a single path. */
final case class PathItem(
    $ref: Option[String] = None,
    summary: Option[String] = None,
    description: Option[String] = None,
    get: Option[Operation] = None,
    put: Option[Operation] = None,
    post: Option[Operation] = None,
    delete: Option[Operation] = None,
    options: Option[Operation] = None,
    head: Option[Operation] = None,
    patch: Option[Operation] = None,
    trace: Option[Operation] = None,
    servers: Option[List[Server]] = None,
    parameters: Option[List[Parameter]] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object PathItem {
  /**
   * Derivation reuses Operation's codecs for the method fields. $ref is a legal Scala identifier,
   * so it encodes under the JSON key $ref unchanged.
   */
  implicit val encoder: Encoder[PathItem] = ConfiguredEncoder.derived[PathItem](using Configuration.default)
  /**
   * An absent field still decodes to None, because circe reads a missing Option field as None.
   */
  implicit val decoder: Decoder[PathItem] = ConfiguredDecoder.derived[PathItem](using Configuration.default)
}
