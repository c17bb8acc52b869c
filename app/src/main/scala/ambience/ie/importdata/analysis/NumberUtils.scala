/*
 * Tests whether a BSON number converts to a narrower type without loss: each check runs the
 * matching exact conversion inside Try, so a thrown ArithmeticException becomes false.
 */
package ambience.ie.importdata.analysis

import org.bson._

import scala.util.Try

private object NumberUtils {

  /**
   * Math.toIntExact throws outside the Int range, so 2147483648 gives false and 2147483647 gives
   * true.
   */
  def isInt32(bv: BsonInt64) = Try { toExactInt(bv) }.isSuccess

  def isInt32(bv: BsonDouble) = Try { toExactInt(bv) }.isSuccess

  def isInt64(bv: BsonDouble) = Try { toExactLong(bv) }.isSuccess

  def isInt32(bv: BsonDecimal128) = Try { toExactInt(bv.asDecimal128()) }.isSuccess

  def isInt64(bv: BsonDecimal128) = Try { toExactLong(bv.asDecimal128()) }.isSuccess

  def isDouble(bv: BsonDecimal128) = Try { toDouble(bv.asDecimal128()) }.isSuccess

  def toExactInt(d: BsonInt64) = {
    Math.toIntExact(d.getValue)
  }

  /**
   * The exact conversion throws on any fraction or overflow: 3.0 gives 3, while 3.5 throws.
   */
  def toExactInt(d: BsonDouble) = {
    BigDecimal(d.getValue).toIntExact
  }

  def toExactLong(d: BsonDouble) = {
    BigDecimal(d.getValue).toLongExact
  }

  def toExactInt(d: BsonDecimal128) = {
    BigDecimal(d.getValue.bigDecimalValue()).toIntExact
  }

  def toExactLong(d: BsonDecimal128) = {
    BigDecimal(d.getValue.bigDecimalValue).toLongExact
  }

  def toDouble(d: BsonDecimal128) = {
    BigDecimal(d.getValue.bigDecimalValue).toDouble
  }

}
