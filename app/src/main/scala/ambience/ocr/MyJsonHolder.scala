/*
 * Abstracts a held JSON value; Pure wraps one and maps by building a new Pure.
 */
package ambience.ocr

import io.circe.Json

trait MyJsonHolder {
  def json: Json
  def map(fn: Json => Json): MyJsonHolder
}

object MyJsonHolder {

  final case class Pure(json: Json) extends MyJsonHolder {
    def map(fn: Json => Json): Pure = Pure(fn(json))
  }

  def pure(json: Json) = Pure(json)

}
