/*
 * Holds a set of role names, with circe JSON encoder and decoder derived under the default
 * configuration.
 */
package ambience.layout

import io.{circe => cir}
import cir.derivation.{ConfiguredDecoder => CDecoder, ConfiguredEncoder => CEncoder}

object Access
{ val empty: Access = Access(Set.empty)

  implicit val encoder: cir.Encoder[Access] = CEncoder.derived(using cir.derivation.Configuration.default)
  implicit val decoder: cir.Decoder[Access] = CDecoder.derived(using cir.derivation.Configuration.default)
}

final case class Access(roles: Set[String])
