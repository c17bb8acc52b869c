package ambience.apieditor.oas.media

import ambience.apieditor.oas.{Components, ExternalDocumentation}
import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.syntax._
import scala.collection.immutable.ListMap

/**
 * OpenAPI Schema Object
 *
 * @param multipleOf A numeric instance is valid only if division by this keyword's value results in an integer.
 * @param maximum Defines the upper bound of a numeric instance.
 * @param exclusiveMaximum If true, the value MUST be strictly less than `maximum` to be valid.
 * @param minimum Defines the lower bound of a numeric instance.
 * @param exclusiveMinimum If true, the value MUST be strictly greater than `minimum` to be valid.
 * @param maxLength Defines the upper bound of a string's length.
 * @param minLength Defines the lower bound of a string's length.
 * @param pattern A string instance is valid only if it matches the regular expression.
 * @param maxItems Defines the upper bound of an array's number of items.
 * @param minItems Defines the lower bound of an array's number of items.
 * @param uniqueItems If true, every item in the array must be unique.
 * @param maxProperties Defines the upper bound of an object's number of properties.
 * @param minProperties Defines the lower bound of an object's number of properties.
 * @param required A list of properties that MUST be present in an object to be valid
 * @param not Allowed objects must not be defined by this schema.
 * @param properties Existing values MUST be objects that are valid against those schemas.
 * @param additionalProperties Either a boolean or a schema describing additional properties, kept as raw JSON
 * @param readOnly If true, it is sent as part of a response but should not be sent as part of the request
 * @param `enum` Defines a list of possible values for this schema.
 */
final case class Schema(
  name: Option[String] = None,
  title: Option[String] = None,
  multipleOf: Option[BigDecimal] = None,
  maximum: Option[BigDecimal] = None,
  exclusiveMaximum: Option[Boolean] = None,
  minimum: Option[BigDecimal] = None,
  exclusiveMinimum: Option[Boolean] = None,
  maxLength: Option[Int] = None,
  minLength: Option[Int] = None,
  pattern: Option[String] = None,
  maxItems: Option[Int] = None,
  minItems: Option[Int] = None,
  uniqueItems: Option[Boolean] = None,
  maxProperties: Option[Int] = None,
  minProperties: Option[Int] = None,
  required: Option[List[String]] = None,
  `type`: Option[String] = None,
  not: Option[Schema] = None,
  properties: Option[ListMap[String, Schema]] = None,
  additionalProperties: Option[Json] = None,
  description: Option[String] = None,
  format: Option[String] = None,
  $ref: Option[String] = None,
  nullable: Option[Boolean] = None,
  readOnly: Option[Boolean] = None,
  writeOnly: Option[Boolean] = None,
  example: Option[Json] = None,
  externalDocs: Option[ExternalDocumentation] = None,
  deprecated: Option[Boolean] = None,
  xml: Option[XML] = None,
  `enum`: Option[Json] = None,
  discriminator: Option[Discriminator] = None,
  extensions: Option[ListMap[String, Json]] = None
) {
  /**
   * Resolves this schema's $ref against the schemas in components.
   * Used in searching fields of a schema without explicitly handling refs
   * @param components Components required to search for $refs
   * @return This schema if it has no ref, else the referenced schema or an empty schema when it is not found
   */
  def getSchema(components: Components): Schema = this.$ref match {
    case Some(ref) =>
      // Every occurrence of Components.schemasPath is removed, so a ref of schemasPath + "Pet" is
      // looked up under the key "Pet". Only one level is resolved: a stored schema that holds its
      // own $ref is returned as is.
      val ref2 = ref.replace(Components.schemasPath, "")
      // A missing schemas map or an unknown key yields Schema() with every field None, so callers
      // find no fields instead of an error.
      components.schemas.getOrElse(ListMap.empty).getOrElse(ref2, Schema())
    case None => this
  }

  /**
   * Wrapper for getting the example values for a specific schema
   *
   * @param components Components required to search for $refs
   * @return Map of example values keyed to the empty string
   */
  def getExampleValues(components: Components): Map[String, Json] =
    // The example comes from the resolved schema; a $ref present alongside the example on this
    // schema hides it.
    this.getSchema(components).example match {
      // The empty-string key marks a value for the schema itself rather than for a named property.
      case Some(value) => Map("" -> value)
      case None => Map.empty
    }
}

object Schema {
  implicit val encoder: Encoder[Schema] =
    new Encoder[Schema] {
      // Every field is written, and absent ones come out as JSON null rather than being dropped;
      // the decoder reads null back as None, so a round trip keeps the value.
      def apply(a: Schema): Json = Json.obj(
        "name" -> a.name.asJson,
        "title" -> a.title.asJson,
        "multipleOf" -> a.multipleOf.asJson,
        "maximum" -> a.maximum.asJson,
        "exclusiveMaximum" -> a.exclusiveMaximum.asJson,
        "minimum" -> a.minimum.asJson,
        "exclusiveMinimum" -> a.exclusiveMinimum.asJson,
        "maxLength" -> a.maxLength.asJson,
        "minLength" -> a.minLength.asJson,
        "pattern" -> a.pattern.asJson,
        "maxItems" -> a.maxItems.asJson,
        "minItems" -> a.minItems.asJson,
        "uniqueItems" -> a.uniqueItems.asJson,
        "maxProperties" -> a.maxProperties.asJson,
        "minProperties" -> a.minProperties.asJson,
        "required" -> a.required.asJson,
        "type" -> a.`type`.asJson,
        "not" -> a.not.map(apply).getOrElse(Json.Null),
        "properties" -> a.properties.asJson,
        "additionalProperties" -> a.additionalProperties.asJson,
        "description" -> a.description.asJson,
        "format" -> a.format.asJson,
        "$ref" -> a.$ref.asJson,
        "nullable" -> a.nullable.asJson,
        "readOnly" -> a.readOnly.asJson,
        "writeOnly" -> a.writeOnly.asJson,
        "example" -> a.example.asJson,
        "externalDocs" -> a.externalDocs.asJson,
        "deprecated" -> a.deprecated.asJson,
        "xml" -> a.xml.asJson,
        "enum" -> a.`enum`.asJson,
        "discriminator" -> a.discriminator.asJson,
        "extensions" -> a.extensions.asJson
      )
    }

  /**
   * A missing or null field becomes None, but a present field of the wrong type fails the whole
   * decode, since the for-comprehension stops at the first error.
   */
  implicit val decoder: Decoder[Schema] =
    (c: HCursor) => for {
      name <- c.downField("name").as[Option[String]]
      title <- c.downField("title").as[Option[String]]
      multipleOf <- c.downField("multipleOf").as[Option[BigDecimal]]
      maximum <- c.downField("maximum").as[Option[BigDecimal]]
      // Must be a JSON boolean; a numeric exclusiveMaximum fails the decode, and the same holds
      // for exclusiveMinimum.
      exclusiveMaximum <- c.downField("exclusiveMaximum").as[Option[Boolean]]
      minimum <- c.downField("minimum").as[Option[BigDecimal]]
      exclusiveMinimum <- c.downField("exclusiveMinimum").as[Option[Boolean]]
      // Non-integer or out-of-Int-range lengths and counts fail the decode.
      maxLength <- c.downField("maxLength").as[Option[Int]]
      minLength <- c.downField("minLength").as[Option[Int]]
      pattern <- c.downField("pattern").as[Option[String]]
      maxItems <- c.downField("maxItems").as[Option[Int]]
      minItems <- c.downField("minItems").as[Option[Int]]
      uniqueItems <- c.downField("uniqueItems").as[Option[Boolean]]
      maxProperties <- c.downField("maxProperties").as[Option[Int]]
      minProperties <- c.downField("minProperties").as[Option[Int]]
      required <- c.downField("required").as[Option[List[String]]]
      `type` <- c.downField("type").as[Option[String]]
      not <- c.downField("not").as[Option[Schema]]
      // ListMap keeps the property order of the input, so encoding writes properties back in the
      // same order.
      properties <- c.downField("properties").as[Option[ListMap[String, Schema]]]
      // Kept as raw JSON because the value may be either a boolean or a schema object.
      additionalProperties <- c.downField("additionalProperties").as[Option[Json]]
      description <- c.downField("description").as[Option[String]]
      format <- c.downField("format").as[Option[String]]
      ref <- c.downField("$ref").as[Option[String]]
      nullable <- c.downField("nullable").as[Option[Boolean]]
      readOnly <- c.downField("readOnly").as[Option[Boolean]]
      writeOnly <- c.downField("writeOnly").as[Option[Boolean]]
      example <- c.downField("example").as[Option[Json]]
      externalDocs <- c.downField("externalDocs").as[Option[ExternalDocumentation]]
      deprecated <- c.downField("deprecated").as[Option[Boolean]]
      xml <- c.downField("xml").as[Option[XML]]
      `enum` <- c.downField("enum").as[Option[Json]]
      discriminator <- c.downField("discriminator").as[Option[Discriminator]]
      // Extensions are read only from a single "extensions" object, not from other keys at the top
      // level.
      extensions <- c.downField("extensions").as[Option[ListMap[String, Json]]]
    } yield Schema(
      name, title, multipleOf, maximum, exclusiveMaximum, minimum, exclusiveMinimum, maxLength, minLength,
      pattern, maxItems, minItems, uniqueItems, maxProperties, minProperties, required, `type`, not, properties,
      additionalProperties, description, format, ref, nullable, readOnly, writeOnly, example, externalDocs,
      deprecated, xml, `enum`, discriminator, extensions
    )
}
