/*
 * Builds one MongoDB query filter from a list of user filter items. Each item's text is converted
 * to the BSON type its data type names and paired with its operator. Items that fail to convert,
 * or have an unknown operator, are dropped, and the rest are joined with $and.
 */
package ambience.ie
package exportdata

import ambience.exportdata.FilterItem
import com.alvator.coredata.Data
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.model.{Filters => MongoFilters}

import java.util.regex.Pattern

import scala.util.Try

object FilterManager {

  /**
   * With no usable items the result is an empty document, which matches every document. A single
   * item is returned unwrapped. For example, three items, one with op "xx", give an $and of the
   * other two.
   */
  def buildFilter(items: List[FilterItem]): Bson = {
    items.flatMap(buildFilterItem) match {
      case Nil => BsonDocument()
      case singleFilter :: Nil => singleFilter
      case multipleFilters => MongoFilters.and(multipleFilters: _*)
    }
  }
  
  private def buildFilterItem(item: FilterItem): Option[Bson] = {
    // Only the comparison operators use the converted value, but a failed conversion still drops
    // co and sw items, which match on the raw text.
    asBson(Data.fromId(item.dataType), item.value).flatMap { value =>
      item.op match {
        // the user's text is matched literally, not as a regular expression
        case "co" => Some(BsonDocument(item.name -> BsonDocument("$regex" -> s".*${Pattern.quote(item.value)}.*")))
        case "eq" => Some(MongoFilters.eq(item.name, value))
        case "gt" => Some(MongoFilters.gt(item.name, value))
        case "lt" => Some(MongoFilters.lt(item.name, value))
        case "ne" => Some(MongoFilters.ne(item.name, value))
        case "sw" => Some(BsonDocument(item.name -> BsonDocument("$regex" -> s"^${Pattern.quote(item.value)}")))
        case "gte" => Some(MongoFilters.gte(item.name, value))
        case "lte" => Some(MongoFilters.lte(item.name, value))
        case _ => None
      }
    }
  }
  
  private def asBson(dataType: Data.Type, value: String): Option[BsonValue] =
    dataType match {
      case Data.StringType => Some(BsonString(value))
      // Unparsable numbers, such as "12a" for an Int32 field, give None, so the item is left out
      // of the filter.
      case Data.Int32Type => Try { value.toInt }.toOption.map(BsonInt32(_))
      case Data.Int64Type => Try { value.toLong }.toOption.map(BsonInt64(_))
      case Data.DoubleType => Try { value.toDouble }.toOption.map(BsonDouble(_))
      case Data.BooleanType =>
        value match {
          // Only the exact lowercase words match, so "True" drops the item.
          case "true" => Some(BsonBoolean(true))
          case "false" => Some(BsonBoolean(false))
          case _ => None
        }
      case Data.DecimalType => Try { BsonDecimal128(value) }.toOption
      case Data.IsoLocalDateType => DateOffset(System.currentTimeMillis(), value)
      case Data.IsoLocalTimeType => TimeOffset(System.currentTimeMillis(), value)
      case Data.TimestampType => TimestampOffset(System.currentTimeMillis(), value)
      case Data.Unknown => None
      case _ => None
    }

}
