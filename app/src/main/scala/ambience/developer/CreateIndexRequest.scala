/*
 * Immutable value describing a named index, whose key is arbitrary circe Json and whose last three
 * settings are optional.
 */
package ambience.developer

import io.circe.Json

final case class CreateIndexRequest(
    name: String,
    dbName: String,
    cltnName: String,
    key: Json,
    background: Boolean,
    sparse: Boolean,
    unique: Boolean,
    expireAfterSeconds: Option[Int],
    default_language: Option[String],
    v: Option[Int],
)
