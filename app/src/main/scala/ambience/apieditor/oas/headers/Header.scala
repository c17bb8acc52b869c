package ambience.apieditor.oas.headers

import ambience.apieditor.oas.examples.Example
import io.circe._
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import scala.collection.immutable.ListMap

/**
 * The Header Object follows the structure of the Parameter Object.
 *
 * @param description
 * A brief description of the parameter. This could contain examples of use.
 * CommonMark syntax MAY be used for rich text representation.
 *
 * @param required
 * Determines whether this parameter is mandatory.
 *
 * If the parameter location is "path", this property is REQUIRED and its value MUST be true.
 * Otherwise, the property MAY be included and its default value is false.
 *
 * @param deprecated
 * Specifies that a parameter is deprecated and SHOULD be transitioned out of usage. Default value is false.
 *
 * @param style
 * Describes how the parameter value will be serialized depending on the type of the parameter value. Default values (based on value of in): for query - form;
 * for path - simple; for header - simple; for cookie - form.
 *
 * @param explode
 * When this is true, parameter values of type array or object generate separate parameters for each value of the array or key-value pair of the map. For other
 * types of parameters this property has no effect. When style is form, the default value is true. For all other styles, the default value is false.
 *
 * @param schema
 * The schema defining the type used for the parameter.
 * NOTE: This should be a `ReferenceOr[SchemaObject]`
 * The schema defining the content of the request, response, parameter, or header.
 *
 * @param example
 * Example of the media type. The example object SHOULD be in the correct format as specified by the media type. The example field is mutually exclusive of the
 * examples field. Furthermore, if referencing a schema which contains an example, the example value SHALL override the example provided by the schema.
 *
 * @param examples
 * Examples of the media type. Each example object SHOULD match the media type and specified schema if present.
 * The examples field is mutually exclusive of the example field. Furthermore, if referencing a schema which contains an example,
 * the examples value SHALL override the example provided by the schema.
 *
 * @param content
 * A map containing the representations for the parameter.
 * The key is the media type and the value describes it. The map MUST only contain one entry.
 * NOTE: This should be a `[String, MediaTypeObject]`
 *
 * @param $ref
 * Allows a referenced definition of this header to override other properties.
 *
 * @param extensions
 *   Specification extensions.
 */
final case class Header(
    description: Option[String] = None,
    required: Option[Boolean] = None,
    deprecated: Option[Boolean] = None,
    style: Option[String] = None,
    explode: Option[Boolean] = None,
    schema: Option[String] = None,
    example: Option[Json] = None,
    examples: Option[ListMap[String, Example]] = None,
    content: Option[String] = None,
    $ref: Option[String] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object Header {
  /**
   * Configuration.default keeps member names as JSON keys, so "$ref" is read and written under
   * that literal key, and extensions sits in a nested "extensions" object rather than as top-level
   * keys. Unknown keys are ignored when decoding. Every None field is written as null unless the
   * printer drops nulls. Derivation needs Example codecs in implicit scope to compile.
   */
  implicit val encoder: Encoder[Header] = ConfiguredEncoder.derived[Header](using Configuration.default)
  /**
   * A missing or null key decodes to None for every field, so an empty object decodes to Header().
   * Key order inside examples and extensions is kept by ListMap.
   */
  implicit val decoder: Decoder[Header] = ConfiguredDecoder.derived[Header](using Configuration.default)
}
