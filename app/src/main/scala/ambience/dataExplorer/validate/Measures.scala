/*
 * Computes summary figures for one column of BSON values (declared type, count, nulls, distinct
 * values, minimum and maximum) and stores each as text in a validation set under the measure's
 * name. Each Measure case class yields a Try[String], and fn turns it into a ValidationSet
 * transformer, so measures chain through Measures.map or plain function composition. A failure
 * never escapes: its error text becomes the stored value. Min and Max pick a strategy from the
 * column's declared type, skip values of other BSON shapes, and give an empty string when nothing
 * qualifies.
 */
package ambience.dataExplorer.validate

import java.time.format.DateTimeFormatter.ISO_DATE_TIME
import java.time.{Instant, LocalDateTime, ZoneId}

import ambience.dataExplorer.DataColumn.ValidColumn
import ambience.dataExplorer.DataColumnValidations
import ambience.dataExplorer.DataColumnValidations.ValidationSet
import ambience.dataExplorer.validate.DateSupport.{LocalDateSupport, LocalTimeOrdering, LocalTimeSupport}
import com.alvator.coredata.Data._
import org.bson._

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

// Individual measures are represented as Validation Set mappings:
//  ValidationSet => ValidationSet
// and combined through chaining of these mappings. A failed
// measure stores its error text as the measure's value.
case class Measures(validations: ValidationSet = DataColumnValidations.empty) {
  /**
   * Returns a new Measures rather than changing this one, so a chain such as
   * m.map(count(c)).map(nulls(c)) builds up its results in the last copy.
   */
  def map(f: ValidationSet => ValidationSet): Measures = {
    copy(validations = f(validations))
  }
}

object Measures {
  import DataColumnValidations.ValidationSet

  /**
   * name is the key the result is stored under, and fn depends on calculate reporting errors
   * through Try instead of throwing.
   */
  trait Measure {
    def name: String
    def calculate(): Try[String]
  }

  /* FUNCTIONAL INTERFACE */

  def fn(measure: Measure): ValidationSet => ValidationSet = vs => {
    // Whether the result is the figure or an error message, it is written under measure.name with
    // updated.
    val result = measure.calculate() match {
      case Success(text)                          => text
      // The replacements only shorten those exact phrases, and the rest of the driver message is
      // kept.
      case Failure(e: BsonInvalidOperationException) =>
        // Shorten the BSON type mismatch message
        e.getMessage
          .replace(
            "Value expected to be of type",
            "Expected:")
          .replace("is of unexpected type", "Actual:")
      // toString puts the exception class name in front of the message.
      case Failure(exception) => exception.toString
    }
    vs.updated(measure.name, result)
  }

  def dt(valid: ValidColumn): ValidationSet => ValidationSet =
    fn(DT(valid))

  def count(valid: ValidColumn): ValidationSet => ValidationSet =
    fn(Count(valid))

  def nulls(vc: ValidColumn): ValidationSet => ValidationSet =
    fn(Nulls(vc))

  def unique(vc: ValidColumn): ValidationSet => ValidationSet =
    fn(Unique(vc))

  def maximumValue(vc: ValidColumn): ValidationSet => ValidationSet =
    fn(Max(vc))

  def minimumValue(vc: ValidColumn): ValidationSet => ValidationSet =
    fn(Min(vc))

  /* MEASURES */

  final case class DT(vc: ValidColumn) extends Measure {
    val name: String          = "Data Type"
    /**
     * Reports the id of the declared column type, not the types actually found among the values.
     */
    override def calculate(): Try[String] = Try(vc.field.dataType.id)
  }

  case class Count(vc: ValidColumn) extends Measure {
    val name: String          = "Count"
    def calculate(): Try[String] = Try(vc.values.size.toString)
  }

  final case class Nulls(vc: ValidColumn) extends Measure {
    val name: String          = "Nulls"
    /**
     * Only values whose BsonValue.isNull is true are counted, so an empty string is not a null.
     */
    override def calculate(): Try[String] = Try(vc.values.count(_.isNull).toString)
  }

  final case class Unique(vc: ValidColumn) extends Measure {
    val name: String = "Unique"

    override def calculate(): Try[String] = Try {
      // distinct relies on BsonValue equality, so Int32 1 and Double 1.0 count as two different
      // values.
      vc.values.distinct.size.toString
    }
  }

  final case class Max(vc: ValidColumn) extends Measure {
    val name: String = "Maximum"

    override def calculate(): Try[String] = Try { vc.field.dataType match {
      // Numeric
      case dt if isNumeric(dt) =>
        // Numeric BSON values become doubles and any other value is dropped, so [Int32 3, null,
        // Double 7.5] gives List(3.0, 7.5).
        val values = vc.values.flatMap {
          case bv: BsonDecimal128 =>
            List(bv.doubleValue())
          case bv: BsonNumber => List(bv.doubleValue())
          case _              => Nil
        }
        values match {
          case Nil             => ""
          case first :: Nil    => first.toString
          // Folding the rest into the first gives "7.5" for that example, and large Int64 or
          // Decimal128 values are rounded by doubleValue.
          case first :: others => others.flatMap(Option.apply).foldLeft(first)(math.max).toString
        }

      // String
      case StringType =>
        // Strings follow String ordering, so "Zebra" sorts before "apple", and the winner is cut
        // to its first 64 characters.
        vc.values.collect { case bs: BsonString => bs.getValue }.maxOption.map(_.take(64)).getOrElse("")

      // TimeStamp
      case TimestampType => vc.values.maxDate.getOrElse("")

      // Date
      case IsoLocalDateType =>
        // Only strings shaped like dateR are compared. If the LocalDateSupport extractor rejects
        // one of them, the resulting MatchError is caught by Try and stored as the error text.
        vc.values
          .collect { case bs: BsonString => bs.getValue }
          .filter(isDate)
          .maxByOption { case LocalDateSupport(lds) => lds }(LocalDateSupport.LocalDateOrdering)
          .getOrElse("")

      // Time
      case IsoLocalTimeType =>
        // timeR accepts only hh:mm:ss, so a value such as "10:15:30.5" is skipped rather than
        // compared.
        vc.values
          .collect { case bs: BsonString => bs.getValue }
          .filter(isTime)
          .maxByOption { case LocalTimeSupport(lt) => lt }(LocalTimeOrdering)
          .getOrElse("")

      // Unsupported
      case _ => ""
    }}
  }

  case class Min(vc: ValidColumn) extends Measure {
    val name: String          = "Minimum"
    override def calculate(): Try[String] = Try { vc.field.dataType match {
      // Numeric
      case dt if isNumeric(dt) =>
        val values = vc.values.flatMap {
          case bv: BsonDecimal128 =>
            List(bv.doubleValue())
          case bv: BsonNumber => List(bv.doubleValue())
          case _              => Nil
        }
        values match {
          case Nil             => ""
          case first :: Nil    => first.toString
          case first :: others => others.flatMap(Option.apply).foldLeft(first)(math.min).toString
        }

      // String
      case StringType =>
        vc.values
          .collect { case bs: BsonString => bs.getValue }
          .minOption
          .map(_.take(64))
          .getOrElse("")

      // TimeStamp
      case TimestampType => vc.values.minDate.getOrElse("")

      // Date
      case IsoLocalDateType =>
        // As in Maximum, only strings shaped like yyyy-MM-dd are compared. Other values are
        // skipped, not reported.
        vc.values
          .collect { case bs: BsonString => bs.getValue }
          .filter(isDate)
          .minByOption { case LocalDateSupport(lds) => lds }(LocalDateSupport.LocalDateOrdering)
          .getOrElse("")

      // Time
      case IsoLocalTimeType =>
        vc.values
          .collect { case bs: BsonString => bs.getValue }
          .filter(isTime)
          .minByOption { case LocalTimeSupport(lt) => lt }(LocalTimeOrdering)
          .getOrElse("")

      // Unsupported
      case _ => ""
    }}
  }

  /* DATE SUPPORT */

  implicit class DateTimeList(list: List[BsonValue]) {

    /**
     * A BsonDateTime's epoch millis, or a native timestamp's seconds as millis, become the
     * timestamp's raw long, so both kinds compare on getValue and are formatted as millis.
     */
    private def timestamps: List[BsonTimestamp] = list.collect[BsonTimestamp] {
      // getTime is in seconds, so a time of 5 becomes a raw value of 5000 and then compares with
      // BsonDateTime millis.
      case t: BsonTimestamp => new BsonTimestamp(t.getTime * 1000L)
      case d: BsonDateTime  => new BsonTimestamp(d.getValue)
    }

    /**
     * Any other value kind is ignored. When there are no timestamps the result is None, which Max
     * turns into "", and ties keep the earliest element in list order.
     */
    def maxDate: Option[String] = timestamps.maxByOption(_.getValue).map(stringifyTimestamp)

    def minDate: Option[String] = timestamps.minByOption(_.getValue).map(stringifyTimestamp)
  }

  def stringifyTimestamp(timestamp: BsonTimestamp): String = {
    val ms       = timestamp.getValue
    val instant  = Instant.ofEpochMilli(ms)
    // The text depends on the JVM default zone and has no offset, because a LocalDateTime carries
    // none.
    val datetime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
    datetime.format(ISO_DATE_TIME)
  }

  /* MISCELLANEOUS */

  private val dateR: Regex = """^(\d{4}-\d{2}-\d{2})$""".r

  private val timeR: Regex = """^(\d{2}:\d{2}:\d{2})$""".r

  /**
   * Checks only the shape, so digits out of range for a date still pass here.
   */
  private def isDate(str: String): Boolean = dateR.matches(str)

  private def isDate(bs: BsonString): Boolean = isDate(bs.getValue)

  private def isTime(str: String): Boolean = timeR.matches(str)

  private def isTime(bs: BsonString): Boolean = isTime(bs.getValue)
}
