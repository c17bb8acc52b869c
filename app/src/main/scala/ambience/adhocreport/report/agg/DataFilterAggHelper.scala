/*
 * Turns one report field's filter into an optional circe JSON condition keyed by the field name.
 * Value sets become an "$in" clause, and "contains" filters go to a case-insensitive contains
 * clause. Numeric, time, date and timestamp ranges go to the matching RangeBuilder instance, after
 * times and dates become zero-padded strings and timestamps become epoch milliseconds. Filters
 * that match no case give None after a warning.
 */
package ambience.adhocreport.report.agg

import java.util.Calendar

import ambience.adhocreport.Model._
import ambience.adhocreport.report.agg.RangeBuilder.{
  BIGDECIMAL => BigDecimalRangeBuilder,
  DATE => DateRangeBuilder,
  DOUBLE => DoubleRangeBuilder,
  INT => IntRangeBuilder,
  LONG => LongRangeBuilder,
  TIME => TimeRangeBuilder,
  TIMESTAMP => TimestampRangeBuilder
}
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.AggregationBuilder
import io.circe.Json

object DataFilterAggHelper extends LoggingHelper2 {
  def build(filter: SchemaField): Option[Json] = {
    val name  = filter.field.name
    filter.fieldFilter match {
      // An empty FilterSet fails this guard and reaches the final case, so it is logged as
      // unsupported.
      case FilterSet(values) if values.nonEmpty ⇒ in(name, values)
      // A value that is not a JSON string gives None here, with no warning.
      case FilterContains(value) ⇒ value.asString.map(AggregationBuilder.contains(filter.field.name, _, ignoreCase = true))
      case FilterIntRange(from, to)         ⇒ IntRangeBuilder.range(name, from, to)
      case FilterLongRange(from, to)        ⇒ LongRangeBuilder.range(name, from, to)
      case FilterDoubleRange(from, to)      ⇒ DoubleRangeBuilder.range(name, from, to)
      case FilterDecimal128Range(from, to)  ⇒ BigDecimalRangeBuilder.range(name, from, to)
      case FilterTimeRange(from, to)        ⇒ TimeRangeBuilder.range(name, from.map(hmsToString), to.map(hmsToString))
      case FilterDateRange(from, to)        ⇒ DateRangeBuilder.range(name, from.map(dmyToString), to.map(dmyToString))
      case FilterTimestampRange(from, to)   ⇒ TimestampRangeBuilder.range(name, toTimestamp(from), toTimestamp(to))
      case x ⇒
        log.warn(s"fieldFilter not supported $x")
        None
    }
  }

  /**
   * Example: hour 9, minute 5, second 30 gives "09:05:30".
   */
  def hmsToString(hms: HMSValue): String = s"${pad(hms.hour)}:${pad(hms.minute)}:${pad(hms.second)}"

  /**
   * The year is not padded; month 3, day 7 of year 2021 gives "2021-03-07".
   */
  def dmyToString(dmy: DMYValue): String = s"${dmy.year}-${pad(dmy.month)}-${pad(dmy.day)}"

  /**
   * Pads only single digits, so 7 gives "07" and 12 stays "12".
   */
  def pad(i: Int): String = if (i < 10) s"0$i" else s"$i"

  /**
   * Builds the instant in the JVM default time zone, so the same value can give different
   * milliseconds on hosts in different zones.
   */
  def toTimestamp(timestamp: Option[TimestampValue]): Option[Long] =
    timestamp.map {
      case TimestampValue(dmy, hms) ⇒
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, dmy.year)
        // Calendar months count from zero, so month 1 becomes 0.
        cal.set(Calendar.MONTH, dmy.month - 1)
        cal.set(Calendar.DAY_OF_MONTH, dmy.day)
        cal.set(Calendar.HOUR_OF_DAY, hms.hour)
        cal.set(Calendar.MINUTE, hms.minute)
        cal.set(Calendar.SECOND, hms.second)
        // The millisecond is cleared because getInstance starts from the current time.
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
    }

  /**
   * Example: name "a" with values [1,2] gives {"a":{"$in":[1,2]}}.
   */
  def in(name: String, values: Seq[Json]): Option[Json] =
    if (values.isEmpty) None
    else Some(Json.fromFields(List(name -> Json.fromFields(List("$in" -> Json.fromValues(values))))))

}
