/*
 * Converts a JSON document's created field between extended-JSON "$date" objects and epoch
 * milliseconds, using a Monocle optional that tries three parsers in turn.
 */
package ambience.messages

import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneOffset}

import com.alvator.json.JsonLens
import io.circe.{Json, JsonObject}
import monocle.{Optional, POptional}

import scala.util.Try

object DateLens {
  /**
   * Empty when created is missing or is not a JSON object.
   */
  lazy val created: POptional[Json, Json, Long, Long] = JsonLens.root.created.obj.andThen(DateTimeLongExtractor)

  // Reads "$date" as a plain number, a {"$numberLong": "..."} holder or an ISO date-time string;
  // always writes the {"$numberLong": "..."} form.
  lazy val DateTimeLongExtractor: Optional[JsonObject, Long] = Optional[JsonObject, Long](obj => simpleDate(obj)
    .orElse(strictDate(obj).orElse(relaxedDate(obj))))(n => _ =>
    JsonObject("$date" -> Json.obj("$numberLong" -> Json.fromString(n.toString))))

  /**
   * {"$date": {"$numberLong": "1700"}} gives 1700; non-numeric text gives None.
   */
  private def strictDate(obj: JsonObject): Option[Long] = for {
    date <- obj("$date")
    holder <- date.asObject
    number <- holder("$numberLong")
    numStr <- number.asString
    numValue <- Try(numStr.toLong).toOption
  } yield numValue

  /**
   * The time is read as UTC, so 1970-01-01T00:00:01 gives 1000.
   */
  private def relaxedDate(obj: JsonObject): Option[Long] = for {
    date <- obj("$date")
    iso <- date.asString
    numValue <- Try(LocalDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME).toInstant(ZoneOffset.UTC)
      .toEpochMilli).toOption
  } yield numValue

  private def simpleDate(obj: JsonObject): Option[Long] = for {
    date <- obj("$date")
    // Fractional numbers such as 1.5 give None, so later parsers are tried.
    numValue <- date.asNumber.flatMap(_.toLong)
  } yield numValue
}
