/*
 * Formulas parse into this expression tree, which is worked out against a Context that supplies
 * identifier values. Each node's calculate recurses into its children and stops at the first Left,
 * so an error anywhere makes the whole result that Error. result only wraps calculate in a Task.
 * The private helpers hold the typing rules for arithmetic, comparison and booleans.
 */
package ambience.formula

import monix.eval.Task

import Data._

/** Builds a formula's expression and works out its value for a context. */
object Calculator {
  /** A calculated value. */
  final case class Operand(value: Value)

  /**
   * Left carries the first error met, Right the value.
   */
  type Result = Either[Error, Operand]

  sealed trait Expression {
    /**
     * Task(...) defers the calculation until the task is run.
     */
    def result(cxt: Context): Task[Result] = Task(calculate(cxt))
    def calculate(cxt: Context): Result
  }

  final case class Literal(value: Value) extends Expression {
    def calculate(cxt: Context): Result = Right(Operand(value))
  }

  /** An identifier without a value in the context is an error. */
  final case class Field(id: Parser.Identifier) extends Expression {
    def calculate(cxt: Context): Result =
      cxt.lookUpIdentifier(id).map(Operand(_)).toRight(Error(s"Unknown identifier ${id.value}"))
  }

  final case class Negate(exp: Expression) extends Expression {
    /**
     * Only numbers negate; strings and booleans give an error.
     */
    def calculate(cxt: Context): Result = exp.calculate(cxt).flatMap(_.value match {
      case LongValue(v)   => Right(Operand(LongValue(-v)))
      case DoubleValue(v) => Right(Operand(DoubleValue(-v)))
      case other          => Left(Error(s"Cannot negate $other"))
    })
  }

  final case class Not(exp: Expression) extends Expression {
    /**
     * NOT of a non-boolean is an error, not false.
     */
    def calculate(cxt: Context): Result = exp.calculate(cxt).flatMap(o => boolean(o.value).map(b => Operand(BooleanValue(!b))))
  }

  /** The right side is only worked out when the left does not decide. */
  final case class And(lhs: Expression, rhs: Expression) extends Expression {
    /**
     * A false left side returns false without evaluating rhs, so an error in rhs, such as an
     * unknown identifier, is not reported.
     */
    def calculate(cxt: Context): Result = lhs.calculate(cxt).flatMap(o => boolean(o.value)).flatMap {
      case false => Right(Operand(BooleanValue(false)))
      case true  => rhs.calculate(cxt).flatMap(o => boolean(o.value)).map(b => Operand(BooleanValue(b)))
    }
  }

  final case class Or(lhs: Expression, rhs: Expression) extends Expression {
    /**
     * Mirror of And: a true left side returns true without evaluating rhs.
     */
    def calculate(cxt: Context): Result = lhs.calculate(cxt).flatMap(o => boolean(o.value)).flatMap {
      case true  => Right(Operand(BooleanValue(true)))
      case false => rhs.calculate(cxt).flatMap(o => boolean(o.value)).map(b => Operand(BooleanValue(b)))
    }
  }

  /**
   * Two Longs give a Long (division truncates), a Double on either side gives a Double; `+` with a
   * string on either side joins the two as text. Division by zero is an error.
   */
  final case class Arithmetic(op: String, lhs: Expression, rhs: Expression) extends Expression {
    /**
     * The left side is worked out first, so its error wins over one on the right.
     */
    def calculate(cxt: Context): Result = for {
      l <- lhs.calculate(cxt)
      r <- rhs.calculate(cxt)
      v <- arithmetic(op, l.value, r.value)
    } yield Operand(v)
  }

  /** Numbers compare by value, strings by text, booleans only for (in)equality. */
  final case class Compare(op: String, lhs: Expression, rhs: Expression) extends Expression {
    def calculate(cxt: Context): Result = for {
      l <- lhs.calculate(cxt)
      r <- rhs.calculate(cxt)
      c <- compare(l.value, r.value)
      // c is worked out before op is looked at, so mismatched types are an error even for =.
      b <- op match {
        case "="         => Right(c == 0)
        case "!=" | "<>" => Right(c != 0)
        // Reached only for ordering operators. It sits after = and != so that booleans can still
        // be tested for equality.
        case _ if l.value.isInstanceOf[BooleanValue] => Left(Error(s"Cannot compare booleans with $op"))
        case "<"         => Right(c < 0)
        case "<="        => Right(c <= 0)
        case ">"         => Right(c > 0)
        // Every other op is taken as >=; the parser only produces the seven listed operators.
        case _           => Right(c >= 0)
      }
    } yield Operand(BooleanValue(b))
  }

  def buildExpression(text: String): Either[Error, Expression] = Parser.parse(text)

  private def boolean(v: Value): Either[Error, Boolean] = v match {
    case BooleanValue(b) => Right(b)
    case other           => Left(Error(s"Boolean expected, found $other"))
  }

  private def show(v: Value): String = v match {
    case StringValue(s)  => s
    case LongValue(l)    => l.toString
    case DoubleValue(d)  => d.toString
    case BooleanValue(b) => b.toString
  }

  private def arithmetic(op: String, l: Value, r: Value): Either[Error, Value] = (op, l, r) match {
    // Matched first, so "a" + 1 gives "a1" and 1 + "a" gives "1a"; "-", "*" and "/" on strings
    // fall through to the error.
    case ("+", StringValue(_), _) | ("+", _, StringValue(_)) => Right(StringValue(show(l) + show(r)))
    // Checked before the Long case, so 7 / 0 is an Error rather than an exception, and 7.0 / 0.0
    // is an Error rather than Infinity.
    case ("/", _, LongValue(0)) | ("/", _, DoubleValue(0.0)) => Left(Error("Divide by zero"))
    // Two Longs stay whole numbers, so 7 / 2 gives 3, and results wrap on overflow as Long
    // arithmetic does.
    case (_, LongValue(a), LongValue(b)) => Right(LongValue(op match {
      case "+" => a + b
      case "-" => a - b
      case "*" => a * b
      case _   => a / b
    }))
    // Mixed numbers widen to Double, so 7 / 2.0 gives 3.5; a boolean on either side gives the
    // error.
    case (_, a, b) => (number(a), number(b)) match {
      case (Some(x), Some(y)) => Right(DoubleValue(op match {
        case "+" => x + y
        case "-" => x - y
        case "*" => x * y
        case _   => x / y
      }))
      case _ => Left(Error(s"Cannot calculate $l $op $r"))
    }
  }

  private def number(v: Value): Option[Double] = v match {
    case LongValue(l)   => Some(l.toDouble)
    case DoubleValue(d) => Some(d)
    case _              => None
  }

  /**
   * Negative, zero or positive, as the left is less than, equal to or greater than the right.
   */
  private def compare(l: Value, r: Value): Either[Error, Int] = (l, r) match {
    case (LongValue(a), LongValue(b))       => Right(a.compare(b))
    // compareTo orders by UTF-16 code units, so "B" sorts before "a".
    case (StringValue(a), StringValue(b))   => Right(a.compareTo(b))
    case (BooleanValue(a), BooleanValue(b)) => Right(a.compare(b))
    // A Long against a Double widens the Long, so 2 compared with 2.0 gives 0.
    case _ => (number(l), number(r)) match {
      case (Some(a), Some(b)) => Right(a.compare(b))
      case _                  => Left(Error(s"Cannot compare $l with $r"))
    }
  }
}
