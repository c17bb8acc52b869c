package ambience.etl.number

import java.math.MathContext

import scala.util.Try

import org.bson.types.Decimal128
import org.mongodb.scala.bson.{BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonNumber}

/**
 * Arithmetic on two BSON numbers in the wider of their types (Int32 < Int64 < Double < Decimal128).
 * Integer overflow, a double that overflows to infinity, and a value Decimal128 can't hold are
 * reported as Left rather than written.
 */
private[number] object NumberArithmetic {

  private def rank(n: BsonNumber): Int = n match {
    case _: BsonInt32  => 0
    case _: BsonInt64  => 1
    case _: BsonDouble => 2
    case _             => 3
  }

  def isDecimal(a: BsonNumber, b: BsonNumber): Boolean = rank(a).max(rank(b)) == 3

  def decimal(n: BsonNumber): BigDecimal = n match {
    case d: BsonDouble => BigDecimal(d.getValue)
    case other         => BigDecimal(other.decimal128Value.bigDecimalValue)
  }

  def toDecimal128(value: BigDecimal): BsonNumber =
    BsonDecimal128(new Decimal128(value.round(MathContext.DECIMAL128).bigDecimal))

  def fromDouble(value: Double): Either[String, BsonNumber] =
    if (value.isInfinite) Left("float overflow") else Right(BsonDouble(value))

  private def attempt(result: => BsonNumber): Either[String, BsonNumber] =
    Try(result).toEither.left.map(ex => Option(ex.getMessage).getOrElse(ex.toString))

  def apply(a: BsonNumber, b: BsonNumber)(
      int: (Int, Int) => Int,
      long: (Long, Long) => Long,
      double: (Double, Double) => Double,
      dec: (BigDecimal, BigDecimal) => BigDecimal): Either[String, BsonNumber] =
    rank(a).max(rank(b)) match {
      case 0 => attempt(BsonInt32(int(a.intValue, b.intValue)))
      case 1 => attempt(BsonInt64(long(a.longValue, b.longValue)))
      case 2 => fromDouble(double(a.doubleValue, b.doubleValue))
      case _ => attempt(toDecimal128(dec(decimal(a), decimal(b))))
    }

  /** a / b as a double, or as a Decimal128 when either is one. */
  def divide(a: BsonNumber, b: BsonNumber): Either[String, BsonNumber] =
    if (isZero(b)) Left("Division by zero")
    else if (isDecimal(a, b)) attempt(toDecimal128(decimal(a)(MathContext.DECIMAL128) / decimal(b)))
    else fromDouble(a.doubleValue / b.doubleValue)

  def isZero(n: BsonNumber): Boolean = n match {
    case d: BsonDouble => d.getValue == 0.0
    case other         => Try(decimal(other).signum == 0).getOrElse(false)
  }
}
