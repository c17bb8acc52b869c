/*
 * Wraps a Json value in a holder whose map builds a new holder from the transformed value.
 */
package ambience.developer

import io.circe.Json

object JsonHolder {
  final case class Pure(json: Json) extends JsonHolder {
    override def map(fn: Json => Json): JsonHolder = Pure(fn(json))
  }
  def pure(json: Json) = Pure(json)
}

trait JsonHolder {
  def json: Json
  def map(fn: Json => Json): JsonHolder
}
