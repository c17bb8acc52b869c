/*
 * Models one OpenAPI operation as an immutable case class whose fields are all optional and
 * default to None. Responses keep their status-code keys in insertion order through ListMap. Its
 * JSON codecs are derived by circe with the default configuration.
 */
package ambience.apieditor.oas

import ambience.apieditor.oas.OAS3.SecurityRequirement
import ambience.apieditor.oas.parameters.{Parameter, RequestBody}
import ambience.apieditor.oas.responses.Response
import ambience.apieditor.oas.servers.Server
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI Operation Object: a single API operation on a path. Responses are keyed by status code. */
final case class Operation(
    tags: Option[List[String]] = None,
    summary: Option[String] = None,
    description: Option[String] = None,
    externalDocs: Option[ExternalDocumentation] = None,
    operationId: Option[String] = None,
    parameters: Option[List[Parameter]] = None,
    requestBody: Option[RequestBody] = None,
    responses: Option[ListMap[String, Response]] = None,
    deprecated: Option[Boolean] = None,
    security: Option[SecurityRequirement] = None,
    servers: Option[List[Server]] = None,
    extensions: Option[ListMap[String, Json]] = None
)

/**
 * The OAS3 import brings the SecurityRequirement codecs into scope, which derivation needs for the
 * security field.
 */
object Operation {
  import OAS3.{srDecoder, srEncoder}
  /**
   * Field names are kept as written, so extensions encodes as a nested object named extensions,
   * not as separate x- keys.
   */
  implicit val encoder: Encoder[Operation] = ConfiguredEncoder.derived[Operation](using Configuration.default)
  implicit val decoder: Decoder[Operation] = ConfiguredDecoder.derived[Operation](using Configuration.default)
}
