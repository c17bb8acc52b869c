package ambience.etl.number

import scala.math.BigDecimal.RoundingMode
import scala.util.Try

import ambience.etl.ETLStepType
import org.mongodb.scala.bson.{BsonDouble, BsonInt64, BsonNumber}

/**
 * The field's number rounded to a whole number with the mode, written as an Int64. NaN, infinity
 * and numbers outside the Int64 range are reported and the record kept as it is.
 */
abstract class WholeNumberRounding(val mode: RoundingMode.RoundingMode) extends RoundingOperation {

  def operation(value: BigDecimal): BsonNumber = BsonInt64(value.toLongExact)

  def valid(fieldValue: BsonNumber): Either[String, Unit] =
    fieldValue match {
      case d: BsonDouble if d.getValue.isNaN || d.getValue.isInfinite => Left(s"${d.getValue} can't be rounded")
      case n =>
        Try(buildBigDecimal(n)).toOption match {
          case Some(v) if v.isValidLong => Right(())
          case Some(v)                  => Left(s"$v is outside the Int64 range")
          case None                     => Left(s"$n can't be rounded")
        }
    }
}

/** Towards zero: 2.7 gives 2, -2.7 gives -2. */
object RoundDown extends WholeNumberRounding(RoundingMode.DOWN) {
  val stepType: ETLStepType = ETLStepType("number.RoundDown")
}

/** Away from zero: 2.1 gives 3, -2.1 gives -3. */
object RoundUp extends WholeNumberRounding(RoundingMode.UP) {
  val stepType: ETLStepType = ETLStepType("number.RoundUp")
}

/** To the nearest, halves away from zero: 2.5 gives 3. */
object RoundHalfUp extends WholeNumberRounding(RoundingMode.HALF_UP) {
  val stepType: ETLStepType = ETLStepType("number.RoundHalfUp")
}

/** To the nearest, halves towards zero: 2.5 gives 2. */
object RoundHalfDown extends WholeNumberRounding(RoundingMode.HALF_DOWN) {
  val stepType: ETLStepType = ETLStepType("number.RoundHalfDown")
}

/** To the nearest, halves to the even neighbour: 2.5 gives 2, 3.5 gives 4. */
object RoundHalfEven extends WholeNumberRounding(RoundingMode.HALF_EVEN) {
  val stepType: ETLStepType = ETLStepType("number.RoundHalfEven")
}

/** Towards positive infinity: 2.1 gives 3, -2.7 gives -2. */
object ToCeiling extends WholeNumberRounding(RoundingMode.CEILING) {
  val stepType: ETLStepType = ETLStepType("number.ToCeiling")
}

/** Towards negative infinity: 2.7 gives 2, -2.1 gives -3. */
object ToFloor extends WholeNumberRounding(RoundingMode.FLOOR) {
  val stepType: ETLStepType = ETLStepType("number.ToFloor")
}
