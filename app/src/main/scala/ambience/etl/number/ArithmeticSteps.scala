package ambience.etl.number

import ambience.etl.ETLStepType
import com.alvator.bson.Ordering
import org.mongodb.scala.bson.BsonNumber

/** Field 1 plus field 2. */
object Add extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Add")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    NumberArithmetic(field1Value, field2Value)(Math.addExact, Math.addExact, _ + _, _ + _)
}

/** Field 1 minus field 2. */
object Subtract extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Subtract")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    NumberArithmetic(field1Value, field2Value)(Math.subtractExact, Math.subtractExact, _ - _, _ - _)
}

/** Field 1 times field 2. */
object Multiply extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Multiply")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    NumberArithmetic(field1Value, field2Value)(Math.multiplyExact, Math.multiplyExact, _ * _, _ * _)
}

/** Field 1 divided by field 2, as a double (a Decimal128 when either field holds one). */
object Divide extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Divide")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    NumberArithmetic.divide(field1Value, field2Value)
}

/** The remainder of field 1 divided by field 2, in the wider of their types. */
object Remainder extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Remainder")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    if (NumberArithmetic.isZero(field2Value)) Left("Division by zero")
    else NumberArithmetic(field1Value, field2Value)(_ % _, _ % _, _ % _, _ % _)
}

/** Field 1 as a percentage of field 2. */
object Percent extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Percent")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    NumberArithmetic.divide(field1Value, field2Value).flatMap { ratio =>
      NumberArithmetic(ratio, org.mongodb.scala.bson.BsonInt32(100))(_ * _, _ * _, _ * _, _ * _)
    }
}

/** The larger of the two fields' values, as it is. */
object Max extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Max")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    Right(if (Ordering.compare(field2Value, field1Value) > 0) field2Value else field1Value)
}

/** The smaller of the two fields' values, as it is. */
object Min extends ArithmeticFieldOperation {
  val stepType: ETLStepType = ETLStepType("number.Min")
  val categoryType          = "number"

  def fieldOperation(field1Value: BsonNumber, field2Value: BsonNumber): Either[String, BsonNumber] =
    Right(if (Ordering.compare(field2Value, field1Value) < 0) field2Value else field1Value)
}
