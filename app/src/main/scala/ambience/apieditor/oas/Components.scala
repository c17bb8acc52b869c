/*
 * Models the reusable components section of an OpenAPI document and how it maps to and from JSON.
 * The companion object holds the reference prefixes for each kind of component, along with circe
 * codecs derived for the case class. Each section of the case class is an optional map from
 * component name to its model object.
 */
package ambience.apieditor.oas

import ambience.apieditor.oas.Components.*
import ambience.apieditor.oas.Decoding.given
import ambience.apieditor.oas.Encoding.given
import ambience.apieditor.oas.examples.Example
import ambience.apieditor.oas.headers.Header
import ambience.apieditor.oas.links.Link
import ambience.apieditor.oas.media.Schema
import ambience.apieditor.oas.parameters.Parameter
import ambience.apieditor.oas.parameters.RequestBody
import ambience.apieditor.oas.responses.Response
import ambience.apieditor.oas.security.SecurityScheme
import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder
import scala.collection.immutable.ListMap

object Components {
  /**
   * Reference strings are built by appending a component name to a prefix. For example,
   * schemasPath plus "Pet" gives "#/components/schemas/Pet".
   */
  val componentsPath = "#/components/"
  val schemasPath = s"${componentsPath}schemas/"
  val responsesPath = s"${componentsPath}responses/"
  val parametersPath = s"${componentsPath}parameters/"
  val examplesPath = s"${componentsPath}examples/"
  val requestBodiesPath = s"${componentsPath}requestBodies/"
  val headersPath = s"${componentsPath}headers/"
  val securitySchemesPath = s"${componentsPath}securitySchemes/"
  val linksPath = s"${componentsPath}links/"
  val callbacksPath = s"${componentsPath}callbacks/"
  /**
   * The codecs are derived with the default configuration, so the JSON keys are the field names
   * exactly as written.
   */
  implicit val encoder: Encoder[Components] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[Components] = ConfiguredDecoder.derived(using Configuration.default)
}

/**
 * ListMap keeps its entries in insertion order, while a None field marks a section that is absent.
 */
final case class Components(
    schemas: Option[ListMap[String, Schema]] = None,
    responses: Option[ListMap[String, Response]] = None,
    parameters: Option[ListMap[String, Parameter]] = None,
    examples: Option[ListMap[String, Example]] = None,
    requestBodies: Option[ListMap[String, RequestBody]] = None,
    headers: Option[ListMap[String, Header]] = None,
    securitySchemes: Option[ListMap[String, SecurityScheme]] = None,
    links: Option[ListMap[String, Link]] = None,
    callbacks: Option[ListMap[String, PathItem]] = None,
    extensions: Option[ListMap[String, Json]] = None
)
