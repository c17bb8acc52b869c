/*
 * Immutable upload records: an envelope with id, owner, enabled flag and keywords wraps a model
 * that keeps source, target and mixer as untyped circe Json.
 */
package ambience.datablend.model

import io.circe.Json

/**
 * Keywords is an Array, so case-class equality compares it by reference, not contents.
 */
final case class MixerUploadStructure(_id: String,
                                      name: String,
                                      owner: String,
                                      enabled: Boolean,
                                      keywords: Array[String],
                                      data: MixerUploadModel)

final case class MixerUploadModel(name: String,
                                  source: Json,
                                  target: Json,
                                  mixer: Json)
