package com.alvator.json

import io.circe.{Decoder, Encoder, Json, JsonObject}
import monocle.Optional

import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneOffset}
import scala.language.dynamics
import scala.util.Try

/**
 * A path into a JSON document: `JsonLens.root.a.b.string` focuses the string at a.b. Field names
 * are selected dynamically, or with selectDynamic("name") where the name is not an identifier.
 */
final case class JsonLens(json: Optional[Json, Json]) extends Dynamic {

  def selectDynamic(field: String): JsonLens =
    JsonLens(json.andThen(JsonLens.field(field)))

  def boolean: Optional[Json, Boolean]   = json.andThen(JsonLens.prism(_.asBoolean, Json.fromBoolean))
  /** Like boolean, but also reads the strings "true" and "false"; writes a boolean. */
  def boolean_ : Optional[Json, Boolean] = json.andThen(JsonLens.prism(j => j.asBoolean.orElse(j.asString.flatMap(_.trim.toBooleanOption)), Json.fromBoolean))
  def int: Optional[Json, Int]           = json.andThen(JsonLens.prism(_.asNumber.flatMap(_.toInt), Json.fromInt))
  /** Like int, but also reads an Int written as a string, such as "50"; writes a number. */
  def int_ : Optional[Json, Int]         = json.andThen(JsonLens.prism(j => j.asNumber.flatMap(_.toInt).orElse(j.asString.flatMap(_.trim.toIntOption)), Json.fromInt))
  def long: Optional[Json, Long]         = json.andThen(JsonLens.prism(_.asNumber.flatMap(_.toLong), Json.fromLong))
  def double: Optional[Json, Double]     = json.andThen(JsonLens.prism(_.asNumber.map(_.toDouble), d => Json.fromDoubleOrNull(d)))
  def string: Optional[Json, String]     = json.andThen(JsonLens.prism(_.asString, Json.fromString))
  def arr: Optional[Json, Vector[Json]]  = json.andThen(JsonLens.prism(_.asArray, Json.fromValues))
  def obj: Optional[Json, JsonObject]    = json.andThen(JsonLens.prism(_.asObject, Json.fromJsonObject))

  /** Focuses the value decoded as A; a value that does not decode gives None. */
  def as[A](implicit decode: Decoder[A], encode: Encoder[A]): Optional[Json, A] =
    json.andThen(JsonLens.prism[A](_.as[A].toOption, encode.apply))
}

object JsonLens {

  val root: JsonLens = JsonLens(Optional.id[Json])

  /**
   * Reads "$date" as a plain number, a {"$numberLong": "..."} holder or an ISO date-time string;
   * writes the {"$numberLong": "..."} form.
   */
  val DateTimeLongExtractor: Optional[JsonObject, Long] =
    Optional[JsonObject, Long](obj => simpleDate(obj).orElse(strictDate(obj)).orElse(relaxedDate(obj)))(n =>
      _ => JsonObject("$date" -> Json.obj("$numberLong" -> Json.fromString(n.toString))))

  /** The lastModified date of a document, as epoch milliseconds. */
  val LastModified: Optional[Json, Long] = root.lastModified.obj.andThen(DateTimeLongExtractor)

  // Replacing sets only a field that is already there; a missing field is left missing.
  private def field(name: String): Optional[Json, Json] =
    Optional[Json, Json](_.asObject.flatMap(_(name)))(v => j => j.mapObject(o => if (o.contains(name)) o.add(name, v) else o))

  // Replacing keeps the old value when the target is not of the focused kind, as a Prism does.
  private def prism[A](get: Json => Option[A], put: A => Json): Optional[Json, A] =
    Optional[Json, A](get)(a => j => if (get(j).isDefined) put(a) else j)

  private def simpleDate(obj: JsonObject): Option[Long] =
    obj("$date").flatMap(_.asNumber).flatMap(_.toLong)

  private def strictDate(obj: JsonObject): Option[Long] = for {
    date   <- obj("$date")
    holder <- date.asObject
    number <- holder("$numberLong")
    numStr <- number.asString
    value  <- Try(numStr.toLong).toOption
  } yield value

  private def relaxedDate(obj: JsonObject): Option[Long] = for {
    date  <- obj("$date")
    iso   <- date.asString
    value <- Try(LocalDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli).toOption
  } yield value
}
