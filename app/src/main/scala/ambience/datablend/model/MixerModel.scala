/*
 * Holds a named mixer configuration that pairs a source and a target DataSource with MixerObject
 * settings; since every field has a default, MixerModel() builds a complete empty model.
 */
package ambience.datablend.model

import ambience.datablend.model.MixerModelSupport._
import io.circe.{Decoder, Encoder}
import io.circe.derivation._

case class MixerModel(
  name: String = "",
  source: DataSource = DataSource(),
  target: DataSource = DataSource(),
  mixer: MixerObject = MixerObject()
)

object MixerModel {
  /**
   * Derived with Configuration.default, so JSON keys match the field names; the nested codecs come
   * from the companions imported from MixerModelSupport.
   */
  implicit val encoder: Encoder[MixerModel] = ConfiguredEncoder.derived[MixerModel](using Configuration.default)
  implicit val decoder: Decoder[MixerModel] = ConfiguredDecoder.derived[MixerModel](using Configuration.default)
}
