/*
 * Holds an index description, built from a CreateIndexRequest by copying its fields one to one.
 */
package ambience.developer

import io.circe.Json

object IndexStructure {
  def apply(ci: CreateIndexRequest): IndexStructure =
    IndexStructure(
      ci.name,
      ci.key,
      ci.background,
      ci.sparse,
      ci.unique,
      ci.expireAfterSeconds,
      ci.default_language
    )
}

final case class IndexStructure(
    name: String,
    key: Json,
    background: Boolean,
    sparse: Boolean,
    unique: Boolean,
    expireAfter: Option[Int],
    default_language: Option[String]
)
