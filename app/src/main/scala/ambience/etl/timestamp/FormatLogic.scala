package ambience.etl.timestamp

import java.time.{Instant, ZoneId}
import java.time.format.DateTimeFormatter
import java.util.Locale

import scala.util.Try

/** Timestamps (epoch milliseconds) written as text. */
object FormatLogic {

  /** Fails on a pattern DateTimeFormatter does not accept. */
  def buildFormatter(format: String, locale: Locale): Try[DateTimeFormatter] =
    Try(DateTimeFormatter.ofPattern(format, locale))

  /** The wall-clock time of the instant in the zone, written with the formatter. */
  def apply(formatter: DateTimeFormatter, millis: Long, zoneId: ZoneId): String =
    formatter.format(Instant.ofEpochMilli(millis).atZone(zoneId))
}
