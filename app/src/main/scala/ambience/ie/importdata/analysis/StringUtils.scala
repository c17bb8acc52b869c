/*
 * Predicates that report whether a BSON value is a string whose trimmed text parses as a boolean,
 * an integer, a floating or decimal number, or an ISO time value; non-string values give false,
 * except in isNumber.
 */
package ambience.ie.importdata.analysis

import org.bson.BsonValue
import scala.util.Try

object StringUtils {
  import BSONAnalysis._

  def isBoolean(bv: BsonValue): Boolean =
    bv.isString && bv.asString.getValue.trim.toBooleanOption.nonEmpty

  def isInt32(bv: BsonValue): Boolean =
    bv.isString && bv.asString.getValue.trim.toIntOption.nonEmpty

  def isInt64(bv: BsonValue): Boolean =
    bv.isString && bv.asString.getValue.trim.toLongOption.nonEmpty

  def isDouble(bv: BsonValue): Boolean =
    bv.isString && bv.asString.getValue.trim.toDoubleOption.nonEmpty

  def isDecimal(bv: BsonValue): Boolean =
    // Text longer than 34 characters is rejected before parsing, even if BigDecimal could read it.
    bv.isString && bv.asString.getValue.trim.length <= 34 && Try(
      BigDecimal(bv.asString().getValue.trim)
    ).isSuccess

  def isNumber(bv: BsonValue): Boolean =
    if (bv.isString)
      isInt32(bv) || isInt64(bv) || isDouble(bv) || isDecimal(bv)
    else bv.isNumber

  def isTimestamp(data: BsonValue): Boolean =
    data.isString && Try(ISO_OFFSET_DATE_TIME.parse(data.asString.getValue.trim)).isSuccess

  def isTime(data: BsonValue): Boolean =
    data.isString && Try(ISO_LOCAL_TIME.parse(data.asString.getValue.trim)).isSuccess

  def isDate(data: BsonValue): Boolean =
    data.isString && Try(ISO_LOCAL_DATE.parse(data.asString.getValue.trim)).isSuccess
}
