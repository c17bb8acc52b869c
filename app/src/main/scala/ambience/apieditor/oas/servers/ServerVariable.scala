package ambience.apieditor.oas.servers

import scala.collection.immutable.ListMap

import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

/** Object representing a Server Variable for server URL template substitution. */
final case class ServerVariable(
    /** An enumeration of string values to be used if the substitution options are from a limited set. The array MUST NOT
      * be empty.
      */
    `enum`: Option[List[String]] = None,
    /** REQUIRED. The default value to use for substitution, which SHALL be sent if an alternate value is not supplied.
      * Note this behavior is different than the Schema Object's treatment of default values, because in those cases
      * parameter values are optional. If the `enum` is defined, the value MUST exist in the enum's values.
      */
    default: String = "",
    /** An optional description for the server variable. CommonMark syntax MAY be used for rich text representation. */
    description: Option[String] = None,
    /** This object MAY be extended with Specification Extensions. */
    extensions: Option[ListMap[String, Json]] = None
)
/**
 * Server's derived codec picks up these companion codecs for each value in its variables map.
 */
object ServerVariable {

  /**
   * enum is a reserved word in Scala 3, hence the backquotes; derivation labels the field with the
   * bare name enum before any renaming by the Configuration.
   */
  implicit val encoder: Encoder[ServerVariable] = ConfiguredEncoder.derived[ServerVariable]
  implicit val decoder: Decoder[ServerVariable] = ConfiguredDecoder.derived[ServerVariable]
}
