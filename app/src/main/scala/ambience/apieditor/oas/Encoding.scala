package ambience.apieditor.oas

import ambience.apieditor.oas.security.SecurityScheme
import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/** The encoders of the component types without codecs of their own. */
object Encoding {
  given Encoder[SecurityScheme] = ConfiguredEncoder.derived[SecurityScheme](using Configuration.default)
}
