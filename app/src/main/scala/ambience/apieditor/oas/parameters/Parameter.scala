/*
 * Models an OpenAPI parameter object and reads it through its reference. Each accessor first
 * resolves $ref against the shared Components with getParameter, then reads the resolved
 * parameter's schema or examples, passing schema lookups on to Schema with the same Components.
 * Circe codecs in the companion handle JSON.
 */
package ambience.apieditor.oas.parameters

import ambience.apieditor.oas.Components
import ambience.apieditor.oas.examples.Example
import ambience.apieditor.oas.media.{MediaType, Schema}
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.*

import scala.collection.immutable.ListMap

final case class Parameter (
  name          : Option[String]                   = None,
  in            : Option[String]                   = None, //query, header, path, cookie
  description   : Option[String]                   = None,
  required      : Option[Boolean]                  = None,
  deprecated    : Option[Boolean]                  = None,
  allowEmptyValue     : Option[Boolean]            = None,
  style         : Option[String]                   = None,
  explode       : Option[Boolean]                  = None,
  allowReserved : Option[Boolean]                  = None,
  schema        : Option[Schema]                   = None,
  example       : Option[Json]                     = None,
  examples      : Option[ListMap[String, Example]] = None,
  content       : Option[ListMap[String, MediaType]] = None,
  $ref          : Option[String]                   = None,
  extensions    : Option[ListMap[String, Json]]    = None
):
  /**
   * When $ref is set, strips Components.parametersPath and looks up the rest among the component
   * parameters. A missing table or key yields an empty Parameter rather than failing, and the
   * found entry is returned without following its own $ref.
   */
  def getParameter(components: Components): Parameter =
    $ref match
      case Some(path) =>
        val refVal = path.replace(Components.parametersPath, "")
        components.parameters.getOrElse(ListMap.empty)
          .getOrElse(refVal, Parameter())
      case None => this

  /**
   * A parameter without a schema falls back to an empty Schema, which then resolves itself against
   * the components.
   */
  def getSchema(components: Components): Schema =
    val param = this.getParameter(components)
    param.schema.getOrElse(Schema()).getSchema(components)

  /**
   * Precedence is example, then examples, then the schema's own example values.
   */
  def getExampleValues(components: Components): Map[String, Json] =
    val param = this.getParameter(components)
    param.example match
      case Some(example) => Map[String, Json]("" -> example) // Just one example allowed if the 'example' field is present.
      case None =>
        param.examples match
          case Some(_) => Map.empty // the 'examples' field is not used yet
          case None => param.schema.getOrElse(Schema()).getExampleValues(components)

object Parameter:
  implicit val encoder: Encoder[Parameter] = ConfiguredEncoder.derived[Parameter](using Configuration.default)
  implicit val decoder: Decoder[Parameter] = ConfiguredDecoder.derived[Parameter](using Configuration.default)
