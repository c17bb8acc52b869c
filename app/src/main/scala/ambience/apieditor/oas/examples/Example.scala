/*
 * Models an OpenAPI-style example that holds either an inline value or a $ref into shared
 * components; the reference is resolved one level before its value is read, and circe codecs
 * handle JSON.
 */
package ambience.apieditor.oas.examples

import ambience.apieditor.oas.Components
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder, Json}

import scala.collection.immutable.ListMap

final case class Example(
    summary: Option[String] = None,
    description: Option[String] = None,
    value: Option[Json] = None,
    externalValue: Option[String] = None,
    $ref: Option[String] = None,
    extensions: Option[ListMap[String, Json]] = None
) {

  def getExample(components: Components): Example = this.$ref match {
    case Some(ref) =>
      // The examples path is stripped so the remaining name keys the components' examples map; a
      // missing map or name yields an empty Example.
      val refVal = ref.replace(Components.examplesPath, "")
      components.examples.getOrElse(ListMap.empty).getOrElse(refVal, Example())
    case None      => this
  }

  def getExampleValues(components: Components): Map[String, Json] = getExample(components).value match {
    // The resolved value is keyed by an empty-string name; no value gives an empty map.
    case Some(value) => Map("" -> value)
    case None        => Map.empty
  }

}

object Example {
  implicit val encoder: Encoder[Example] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[Example] = ConfiguredDecoder.derived
}
