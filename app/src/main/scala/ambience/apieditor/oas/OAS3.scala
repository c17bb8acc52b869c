package ambience.apieditor.oas

import ambience.apieditor.oas.OAS3._
import ambience.apieditor.oas.info.Info
import ambience.apieditor.oas.servers.Server
import ambience.apieditor.oas.tags.Tag
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder, Json}

import scala.collection.immutable.ListMap

/**
 * Every field is optional and defaults to None, so OAS3() is an empty document that Actions can
 * fill in. ListMap keeps paths and extensions in insertion order.
 */
final case class OAS3(
openapi: Option[String] = None,
info: Option[Info] = None,
servers: Option[List[Server]] = None,
paths: Option[ListMap[String, PathItem]] = None,
components: Option[Components] = None,
security: Option[SecurityRequirement] = None,
tags: Option[List[Tag]] = None,
/** See [[Tag.externalDocs]] */
externalDocs: Option[ExternalDocumentation] = None,
extensions: Option[ListMap[String, Json]] = None,
)

object OAS3 {
  /**
   * Actions are plain functions, so several can be chained with andThen and applied to a document
   * in that order.
   */
  type Action = OAS3 => OAS3
  /** Each name MUST correspond to a security scheme which is declared in the [[Components.securitySchemes]].
    *   - If the security scheme is of type "`oauth2`" or "`openIdConnect`",
    *     then the value is a list of scope names required for the execution.
    *   - For other security scheme types, the array MUST be empty.
    */
  type SecurityRequirement = List[ListMap[String, List[String]]]

  // Encoded as a plain JSON array of objects
  implicit val srEncoder: Encoder[SecurityRequirement] = Encoder.encodeList[ListMap[String, List[String]]]
  implicit val srDecoder: Decoder[SecurityRequirement] = Decoder.decodeList[ListMap[String, List[String]]]
  implicit val encoder: Encoder[OAS3] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[OAS3] = ConfiguredDecoder.derived
}
