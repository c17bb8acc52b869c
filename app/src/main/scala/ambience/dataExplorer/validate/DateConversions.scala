/*
 * Turns a BSON value into display text for a data field, returning an empty string for null or
 * unsupported values. Date-times and timestamps become minute-precision stamps in the system time
 * zone, while strings are kept only when the field's data type allows them.
 */
package ambience
package dataExplorer
package validate

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import com.alvator.coredata.Data.{Field => DataField, _}
import org.bson._

object DateConversions {
  val timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm")

  def extractString(field: DataField, value: BsonValue): String = Option(value).flatMap {
    case value: BsonDateTime => Some(timestampFormatter.format(Instant.ofEpochMilli(value.getValue).atZone(ZoneId.systemDefault())))
    // BSON timestamps carry seconds, not milliseconds, so they go through ofEpochSecond.
    case value: BsonTimestamp => Some(timestampFormatter.format(Instant.ofEpochSecond(value.getTime.toLong).atZone(ZoneId.systemDefault())))
    case value: BsonString => {
      val text = value.getValue.trim()

      // Any other data type gives None, so the result is "". An ISO time such as "10:30" becomes
      // "10-30", matching the hyphenated timestamp style.
      Option(field.dataType).collect {
        case x if x == IsoLocalTimeType => text.replace(":", "-")
        case x if x == IsoLocalDateType => text
        case x if x == StringType => text
      }
    }

    case value: BsonBoolean => if (value.getValue) Some("True") else Some("False")
    case value: BsonInt32 => Some(value.getValue.toString)
    case value: BsonInt64 => Some(value.getValue.toString)

    case _ => None
  }.getOrElse("")
}
