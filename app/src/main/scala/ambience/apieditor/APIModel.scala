/*
 * Parses API records from JSON text: the input is merged over an all-defaults record, then decoded
 * with circe's derived decoder, and parse or decode errors come back as Failure.
 */
package ambience
package apieditor

import scala.util.{Failure, Success, Try}

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json

object APIModel {

  val `DefaultJSON`: Json = APIModel().asJson

  def fromJsonString(jsonString: String): Try[APIModel] =
    io.circe.parser.parse(jsonString) match {
      case Right(json) => fromJson(json)
      case Left(err) => Failure(err)
    }

  def fromJson(json: Json): Try[APIModel] = {
    // Because deepMerge lets the input win, {"name":"x"} decodes with name x and every other field
    // at its default.
    migrate(json).as[APIModel] match {
      case Right(cs) => Success(cs)
      case Left(err) => Failure(err)
    }
  }

  // Fields missing from the given JSON take their values from DefaultJSON.
  def migrate(json: Json): Json = {
    `DefaultJSON` deepMerge json
  }
}

final case class APIModel(
  _id: String = "",
  name: String = "",
  description: String = "",
  owner: String = "",
  published: Boolean = false,
  api: Json = Json.obj())
