package ambience.apieditor.oas.servers

import scala.collection.immutable.ListMap

import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

/** Object representing a Server. */
final case class Server(
    /** Required. A URL to the target host. This URL supports Server Variables and MAY be relative, to indicate that the
      * host location is relative to the location where the OpenAPI document is being served. Variable substitutions
      * will be made when a variable is named in {brackets}.
      */
    url: String = "",
    /** An optional string describing the host designated by the URL. CommonMark syntax MAY be used for rich text
      * representation.
      */
    description: Option[String] = None,
    /** A map between a variable name and its value. The value is used for substitution in the server's URL template. */
    variables: Option[ListMap[String, ServerVariable]] = None,
    /** This object MAY be extended with Specification Extensions. */
    extensions: Option[ListMap[String, Json]] = None
)
/**
 * Keeping the codecs in the companion puts them in implicit scope wherever Server appears, with no
 * import needed.
 */
object Server {

  /**
   * Member naming, and whether the defaults fill in absent fields, come from the implicit
   * Configuration in scope.
   */
  implicit val encoder: Encoder[Server] = ConfiguredEncoder.derived[Server]
  /**
   * Decoding variables relies on the codec in the ServerVariable companion.
   */
  implicit val decoder: Decoder[Server] = ConfiguredDecoder.derived[Server]
}
