package ambience.apieditor.oas.security

import io.circe.Json

import scala.collection.immutable.ListMap

/** OpenAPI Security Scheme Object (apiKey, http, oauth2 or openIdConnect); the OAuth flows are kept as raw JSON. Its codecs are in oas.Encoding/oas.Decoding. */
final case class SecurityScheme(
    `type`: Option[String] = None,
    description: Option[String] = None,
    name: Option[String] = None,
    in: Option[String] = None,
    scheme: Option[String] = None,
    bearerFormat: Option[String] = None,
    flows: Option[Json] = None,
    openIdConnectUrl: Option[String] = None,
    $ref: Option[String] = None,
    extensions: Option[ListMap[String, Json]] = None
)
