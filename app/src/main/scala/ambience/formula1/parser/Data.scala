/*
 * Defines the values that parsed expressions evaluate to, and binary arithmetic between them.
 * String, long and double values implement plus, minus, times and divide. Each method belongs to
 * the left operand and matches on the type of the right operand. It returns Right with the result,
 * or Left with an error instead of throwing. Mixing a long with a double promotes the result to
 * double, and strings support only plus.
 */
package ambience.formula1.parser

import ambience.formula1.{Error, ErrorType}

object Data {

  /**
   * Shared error that both numeric divide methods return when the right operand is zero.
   */
  val ErrDivideByZero: Error = Error("Divide by zero")

  /**
   * Sealed, so matches on the right operand are checked against all four cases. The left operand's
   * class picks the implementation, so a.plus(b) and b.plus(a) can differ: a string plus a long
   * succeeds, but a long plus a string gives Left.
   */
  sealed trait Value {
    def plus(rhs: Value): Either[ErrorType, Value]
    def minus(rhs: Value): Either[ErrorType, Value]
    def times(rhs: Value): Either[ErrorType, Value]
    def divide(rhs: Value): Either[ErrorType, Value]
  }

  /**
   * Plus appends the right operand's toString, so StringValue("lap").plus(LongValue(3)) gives
   * StringValue("lap3") and adding DoubleValue(1.5) gives "lap1.5".
   */
  final case class StringValue(value: String) extends Value {
    def plus(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case StringValue(other) => Right(StringValue(value + other))
        case LongValue(other) =>
          Right(StringValue(value + other.toString))
        case DoubleValue(other) =>
          Right(StringValue(value + other.toString))
        case BooleanValue(other) =>
          Right(StringValue(value + other.toString))
      }
    def minus(rhs: Value): Either[ErrorType, Value] =
      Left(Error("String minus not supported"))
    def times(rhs: Value): Either[ErrorType, Value] =
      Left(Error("String times not supported"))
    def divide(rhs: Value): Either[ErrorType, Value] =
      Left(Error("String divide not supported"))
  }

  /**
   * Long with long stays long and wraps on overflow, while a double operand promotes the result,
   * e.g. LongValue(2).plus(DoubleValue(0.5)) gives DoubleValue(2.5).
   */
  final case class LongValue(value: Long) extends Value {
    def plus(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(LongValue(value + other))
        case DoubleValue(other) => Right(DoubleValue(value + other))
        case other                    => Left(Error(s"Cannot concat with $other"))
      }
    def minus(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(LongValue(value - other))
        case DoubleValue(other) => Right(DoubleValue(value - other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
    def times(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(LongValue(value * other))
        case DoubleValue(other) => Right(DoubleValue(value * other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
    def divide(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        // The zero cases come before the general ones, since Long division by zero would throw
        // ArithmeticException. Long division truncates toward zero, so 7 / 2 gives LongValue(3)
        // and -7 / 2 gives LongValue(-3).
        case LongValue(0) => Left(ErrDivideByZero)
        case LongValue(other) => Right(LongValue(value / other))
        case DoubleValue(0.0) => Left(ErrDivideByZero)
        case DoubleValue(other) => Right(DoubleValue(value / other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
  }

  /**
   * Results are double whichever numeric type the right operand has.
   */
  final case class DoubleValue(value: Double) extends Value {
    def plus(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(DoubleValue(value + other))
        case DoubleValue(other) => Right(DoubleValue(value + other))
        case other                    => Left(Error(s"Cannot concat with $other"))
      }
    def minus(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(DoubleValue(value - other))
        case DoubleValue(other) => Right(DoubleValue(value - other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
    def times(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        case LongValue(other) => Right(DoubleValue(value * other))
        case DoubleValue(other) => Right(DoubleValue(value * other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
    def divide(rhs: Value): Either[ErrorType, Value] =
      rhs match {
        // Zero is checked explicitly because Double division by zero would yield Infinity or NaN
        // rather than an error.
        case LongValue(0) => Left(ErrDivideByZero)
        case LongValue(other) => Right(DoubleValue(value / other))
        case DoubleValue(0.0) => Left(ErrDivideByZero)
        case DoubleValue(other) => Right(DoubleValue(value / other))
        case other                    => Left(Error(s"minus $other unsupported here"))
      }
  }

  final case class BooleanValue(value: Boolean) extends Value {
    def plus(rhs: Value): Either[ErrorType, Value] =
      ???
    def minus(rhs: Value): Either[ErrorType, Value] =
      ???
    def times(rhs: Value): Either[ErrorType, Value] =
      ???
    def divide(rhs: Value): Either[ErrorType, Value] =
      ???
  }
}
