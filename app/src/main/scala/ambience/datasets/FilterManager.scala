/*
 * Builds one MongoDB query filter from a list of FilterItem records. Each item's string value is
 * converted to a BSON value by its declared data type, then paired with its field name under the
 * item's operator. Items are dropped if their value fails to convert, their operator is unknown or
 * building throws. The remaining filters are joined with and.
 */
package ambience.datasets

import java.util.regex.Pattern

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Unknown
import com.alvator.coredata._
import org.bson.BsonValue
import org.bson.conversions._
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._

import scala.util.{Failure, Success, Try}

object FilterManager extends LoggingHelper2 {

  /**
   * No usable items yields an empty document, which matches every record; a single item is
   * returned without an and wrapper.
   */
  def buildFilter(items: List[FilterItem]): Bson = items flatMap buildFilterItem match {
    case Nil  => new BsonDocument()
    case head :: Nil => head
    case list => and(list:_*)
  }

  /**
   * Any exception is logged and the item becomes None, so one bad item never fails the whole
   * filter.
   */
  private def buildFilterItem(item: FilterItem): Option[Bson] = Try {
    asBson(Data.fromId(item.dataType), item.value) flatMap { value =>

      // sw and co build their regex from the raw text, but only after it converts to its data
      // type; for example, an Int32 item with value abc yields None.
      item.op match {
        case "eq" => Some(Filters.eq(item.name, value))
        case "ne" => Some(Filters.ne(item.name, value))
        case "lt" => Some(lt(item.name, value))
        case "gt" => Some(gt(item.name, value))
        case "lte" => Some(lte(item.name, value))
        case "gte" => Some(gte(item.name, value))

        // starts-with / contains match the raw text literally
        case "sw" => Some(BsonDocument(item.name -> BsonDocument("$regex" -> s"^${Pattern.quote(item.value)}")))
        case "co" => Some(BsonDocument(item.name -> BsonDocument("$regex" -> s".*${Pattern.quote(item.value)}.*")))

        case _ => None
      }
    }
  } match {
    case Success(result) => result
    case   Failure(ex)   =>
      log.error(s"Unable to buildFilterItem: $ex", ex)
      None
  }

  /**
   * Unparsable text gives None, and booleans accept only lowercase true or false.
   */
  private def asBson(dataType: Data.Type, value: String): Option[BsonValue] =
    dataType match {
      case Data.StringType => Some(BsonString(value))
      case Data.Int32Type => Try(value.toInt).toOption map BsonInt32.apply
      case Data.Int64Type => Try(value.toLong).toOption map BsonInt64.apply
      case Data.DoubleType => Try(value.toDouble).toOption map BsonDouble.apply
      case Data.BooleanType =>
        if (value == "true") Some(BsonBoolean(true))
        else if (value == "false") Some(BsonBoolean(false))
        else None
      case Data.DecimalType      => Try{ BsonDecimal128(value) }.toOption
      // These receive the current time in milliseconds along with the text.
      case Data.IsoLocalDateType => DateOffset(System.currentTimeMillis, value)
      case Data.IsoLocalTimeType => TimeOffset(System.currentTimeMillis, value)
      case Data.TimestampType    => TimestampOffset(System.currentTimeMillis, value)
      case Unknown => None
      case _ => None
    }
}
