// The codec configuration of the OpenAPI model's derived codecs that name none: field names as written, no defaults
// for absent fields (as the codecs that pass Configuration.default).
package ambience.apieditor.oas {
  given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
}
package ambience.apieditor.oas.examples {
  given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
}
package ambience.apieditor.oas.servers {
  given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
}
