/*
 * Defines the syntax tree for formulas: field and literal operands, named function calls,
 * brackets, `As` type annotations, binary operators and unary prefixes. `parse` hands the string
 * to `FormulaParser` and returns either that tree or an `ErrorType`. Each binary operator carries
 * a fixed `symbol` and a `lift` method that rewrites both children with a fallible function and
 * rebuilds the same operator. Non-operator nodes have no `lift`, so a full tree rewrite must match
 * them separately.
 */
package ambience
package formula1

import ambience.formula1.parser.{Data, FormulaParser, Tokenizer}

/** The Formula module defines the syntax of formulas and parses them. */
object Formula {

  val UnaryPrefixes: List[String] = List("-", "NOT")

  /**
   * Failures come back as `Left(ErrorType)` from `FormulaParser` rather than as thrown errors.
   */
  def parse(s: String): Either[ErrorType, Expression] = FormulaParser.parse(s)

  /**
   * Types of syntax for Formulas
   */
  sealed trait Expression
  case class FieldOperand(col: Tokenizer.IdentifierToken) extends Expression
  case class ValueOperand(value: Data.Value) extends Expression
  case class Function(name: String, exps: List[Expression]) extends Expression
  final case class Bracketed(exp: Expression) extends Expression
  case class As(lhs: Expression, asType: String) extends Expression

  /**
   * A rewrite step that can fail; `lift` threads it through an operator's two children.
   */
  type Lifter = Expression => Either[ErrorType, Expression]

  // Operators
  sealed trait Operator extends Expression {
    def lhs: Expression
    def rhs: Expression
    def symbol: String
    /**
     * `lift` applies `fn` to `lhs` first, then to `rhs`. For `Plus(a, b).lift(fn)`, if `fn(a)` is
     * `Left(e)` then `fn(b)` is never called and `Left(e)` is returned. Otherwise the result is
     * `Plus(fn(a), fn(b))`.
     */
    def lift(fn: Expression => Either[ErrorType, Expression]): Either[ErrorType, Expression]
  }
  /**
   * Every operator case repeats the same for-comprehension so the rebuilt node keeps its own
   * concrete class.
   */
  case class Plus(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "+"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield Plus(a, b)

  }
  case class Minus(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "-"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield Minus(a, b)

  }
  case class Times(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "*"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield Times(a, b)
  }
  case class Divide(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "/"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield Divide(a, b)
  }
  case class Equal(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "="
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield Equal(a, b)
  }
  case class GreaterThan(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = ">"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield GreaterThan(a, b)
  }
  case class GreaterThanOrEqual(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = ">="
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield GreaterThanOrEqual(a, b)
  }
  case class LessThan(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "<"
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield LessThan(a, b)
  }
  case class LessThanOrEqual(lhs: Expression, rhs: Expression) extends Operator {
    val symbol = "<="
    def lift(fn: Lifter): Either[ErrorType, Expression] = for {
      a <- fn(lhs)
      b <- fn(rhs)
    } yield LessThanOrEqual(a, b)
  }

  /**
   * Unary nodes hold a single child and do not extend `Operator`, so they have neither `symbol`
   * nor `lift`.
   */
  sealed trait Unary extends Expression { def exp: Expression }
  case class UnaryMinus(exp: Expression) extends Unary
  case class UnaryNot(exp: Expression) extends Unary

}
