package ambience.apieditor.oas

import ambience.apieditor.oas.security.SecurityScheme
import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/** The decoders of the component types without codecs of their own. */
object Decoding {
  given Decoder[SecurityScheme] = ConfiguredDecoder.derived[SecurityScheme](using Configuration.default)
}
