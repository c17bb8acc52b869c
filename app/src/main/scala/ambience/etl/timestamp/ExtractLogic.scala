package ambience.etl.timestamp

import java.time.{Instant, ZoneId, ZonedDateTime}

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32}

/** The parts of a timestamp in a zone, written to fields named by a prefix. */
object ExtractLogic {

  final case class Keys(parts: List[(String, ZonedDateTime => Int)])

  /** prefix + Year, Month, Day, Hour, Minute, Second, Millisecond, DayOfWeek (1 = Monday), DayOfYear. */
  def keys(prefix: String): Keys = Keys(List[(String, ZonedDateTime => Int)](
    "Year"        -> (_.getYear),
    "Month"       -> (_.getMonthValue),
    "Day"         -> (_.getDayOfMonth),
    "Hour"        -> (_.getHour),
    "Minute"      -> (_.getMinute),
    "Second"      -> (_.getSecond),
    "Millisecond" -> (_.getNano / 1000000),
    "DayOfWeek"   -> (_.getDayOfWeek.getValue),
    "DayOfYear"   -> (_.getDayOfYear)
  ).map { case (name, part) => (prefix + name) -> part })

  def apply(doc: ETLRecord, keys: Keys, ts: BsonDateTime, zoneId: ZoneId): ETLRecord = {
    val zdt = Instant.ofEpochMilli(ts.getValue).atZone(zoneId)
    keys.parts.foldLeft(doc) { case (d, (field, part)) => BsonETL.put(d, field, BsonInt32(part(zdt))) }
  }
}
