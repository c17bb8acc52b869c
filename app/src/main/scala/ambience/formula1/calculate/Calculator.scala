/*
 * Evaluates a parsed formula expression in two passes. walkLookup first rebuilds the tree,
 * replacing each field operand with the value the Context supplies. eval2 then reduces the
 * resolved tree to a single Value. Failures travel as Left, and the first error reached is
 * returned. Binary operators evaluate the left operand before the right, then hand the arithmetic
 * to the Value's own plus, minus, times and divide.
 */
package ambience.formula1.calculate

import ambience.formula1.Error
import ambience.formula1.ErrorType
import ambience.formula1.Formula._
import ambience.formula1.parser.Data._

// Do the operation +, -, /, * if possible, type checking on the values.
object Calculator {

  trait Context {
    def lookUpIdentifier(id: FieldOperand): Option[ValueOperand]
  }

  /**
   * Order matters here: eval2 rejects any remaining FieldOperand, so lookup must run first. A
   * lookup failure short-circuits before any arithmetic is attempted.
   */
  def evaluate(cxt: Context, expression: Expression): Either[ErrorType, Value] = {
    val result: Either[ErrorType, Expression] = walkLookup(cxt: Context, expression)
    result.flatMap(eval2)
  }

  def eval2(expression: Expression): Either[ErrorType, Value] = {
    expression match {
      case As(exp, t)            => handleAs(exp, t)
      case Bracketed(exp)        => eval2(exp)
      case Function(f, params)   => handleFunction(f, params)
      case op: Operator          => handleOperator(op)
      // walkLookup replaces every field operand, so reaching one here means eval2 was handed a
      // tree that was never resolved.
      case FieldOperand(col)     => Left(Error(s"Internal error - there should be no field operands here: $col"))
      case ValueOperand(value)   => Right(value)
      case unary: Unary          => handleUnary(unary)
    }
  }

  /**
   * Only "String" is accepted as a target type. For example, LongValue(3) becomes
   * StringValue("3"), and a DoubleValue is formatted by Java's String.valueOf.
   */
  def handleAs(exp: Expression, asType: String): Either[ErrorType, Value] = asType match {
    case "String"  => eval2(exp).map {
      case x: StringValue  => x
      case LongValue(v)    => StringValue(String.valueOf(v))
      case DoubleValue(v)  => StringValue(String.valueOf(v))
      case BooleanValue(v) => StringValue(String.valueOf(v))
    }
    case unknown => Left(Error(s"Unknown As type: $unknown"))
  }

  def handleFunction(name: String, exps: List[Expression]): Either[ErrorType, Value] = Left(Error(s"Unknown function $name"))

  /**
   * operate resolves both operands first, so an error in either side is returned before the
   * operator case is matched.
   */
  def handleOperator(op: Operator): Either[ErrorType, Value] = operate(op).flatMap{ (lr: LR) => op match {
    case _: Plus        => plus(lr)
    case _: Minus       => minus(lr)
    case _: Times       => times(lr)
    case _: Divide      => divide(lr)
    case _: Equal       => equals(lr)
    case _: GreaterThan => gt(lr)
    case _: GreaterThanOrEqual => gte(lr)
    case _: LessThan =>           lt(lr)
    case _: LessThanOrEqual =>    lte(lr)
  }}

  def handleUnary(unary: Unary): Either[ErrorType, Value] = unary match {
    case UnaryMinus(e) => eval2(e).map(toNegativeValue)
    case UnaryNot(e)   => eval2(e).map(invertBoolean)
    case other         => Left(Error(s"Evaluate unary failed: $other"))
  }

  // For UnaryMinus only; non-numeric values are returned unchanged.
  def toNegativeValue(data: Value): Value = {
    data match {
      case LongValue(l)   => LongValue(-l)
      case DoubleValue(l) => DoubleValue(-l)
      case other          => other
    }
  }

  // For UnaryNot only; non-boolean values are returned unchanged.
  def invertBoolean(data: Value): Value = {
    data match {
      case BooleanValue(b) => BooleanValue(!b)
      case other           => other
    }
  }

  def operate(op: Operator): Either[ErrorType, LR] = {
    for {
      // The left side is evaluated first; if it fails, the for-comprehension stops and the right
      // side is never evaluated.
      a <- eval2(op.lhs)
      b <- eval2(op.rhs)
    } yield LR(a, b)
  }

  def plus(lr: LR): Either[ErrorType, Value] = {
    lr.lhs.plus(lr.rhs)
  }

  def minus(lr: LR): Either[ErrorType, Value] = {
    lr.lhs.minus(lr.rhs)
  }

  def times(lr: LR): Either[ErrorType, Value] = {
    lr.lhs.times(lr.rhs)
  }

  def divide(lr: LR): Either[ErrorType, Value] = {
    lr.lhs.divide(lr.rhs)
  }

  def equals(lr: LR): Either[ErrorType, Value] = ???
  def gt(lr: LR): Either[ErrorType, Value] = ???
  def gte(lr: LR): Either[ErrorType, Value] = ???
  def lt(lr: LR): Either[ErrorType, Value] = ???
  def lte(lr: LR): Either[ErrorType, Value] = ???

  case class LR(lhs: Value, rhs: Value)

  def walkLookup(cxt: Context, expression: Expression): Either[ErrorType, Expression] = expression match {
    case As(lhs, asType) =>
      walkLookup(cxt, lhs).map(e => As(e, asType))

    case Bracketed(exp) =>
      walkLookup(cxt, exp).map(Bracketed)

    case Function(name, exps) =>
      // Every argument is resolved even after one fails; partitionMap gathers all errors, but only
      // the first is reported.
      val (errs, newExps) = exps.map(e => walkLookup(cxt, e)).partitionMap(identity)
      errs.headOption match {
        case Some(err) => Left(err)
        case None => Right(Function(name, newExps))
      }

    case op: Operator =>
      op.lift(e => walkLookup(cxt, e))

    case f@FieldOperand(_) =>
      // An identifier missing from the context becomes an error naming its column.
      cxt.lookUpIdentifier(f).toRight(Error(s"Unknown identifier ${f.col}"))

    case v@ValueOperand(_) =>
      Right(v)

    case UnaryMinus(exp) =>
      walkLookup(cxt, exp).map(UnaryMinus)

    case UnaryNot(exp) =>
      walkLookup(cxt, exp).map(UnaryNot)

    case x =>
      Left(Error(s"walkLookup err. $x"))
  }
}
