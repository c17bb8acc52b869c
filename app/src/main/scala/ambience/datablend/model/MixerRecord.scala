/*
 * Every field has a default, so MixerRecord() is disabled with empty strings, no keywords, an
 * Access with no roles and a default MixerModel.
 */
package ambience.datablend.model

case class Access
(
  roles: Array[String] = Array.empty[String]
)

case class MixerRecord
(

  _id: String = "",
  name: String = "",
  owner: String = "",
  access: Access = Access(),
  enabled: Boolean = false,
  keywords: Array[String] = Array.empty[String],
  data: MixerModel = MixerModel()

)
