/*
 * Translates a formula string into a MongoDB aggregation expression as circe Json. generate parses
 * the text with Formula.parse and hands the tree to descend, which dispatches each node to a
 * handler that recurses into its operands and wraps the results in an operator object. Any
 * failure, from parsing or from an unsupported node or value, returns as a Left, and the first one
 * stops the build.
 */
package ambience.formula1.mongodb

import ambience.formula1.Formula._
import ambience.formula1.parser.Data
import ambience.formula1.parser.Data._
import ambience.formula1.{Error, ErrorType, Formula}
import io.circe.Json

object AggregationBuilder {

  type Result = Either[ErrorType, Json]

  def generate(expression: String): Result =
    Formula.parse(expression) match {
      case Left(err)    => Left(err)
      case Right(value) => descend(value)
    }

  /**
   * Divide must be matched before Operator, or it would fall into the generic operator case and
   * lose its zero guard.
   */
  def descend(exp: Expression): Result =
    exp match {

      case op: Divide          => handleDivide(op)
      case op: Operator        => handleOperator(op)
      case Bracketed(inner)    => descend(inner)
      // Field references become Mongo field paths, so a column whose s is "price" yields "$price".
      case FieldOperand(col)   => Right(Json.fromString(s"$$${col.s}"))
      case ValueOperand(value) => handleValueOperand(value)
      case unary: Unary        => handleUnary(unary)
      case other               => Left(Error(s"Unable to build agg: $other"))
    }

  def handleUnary(unary: Unary): Result =
    unary match {

      // Negation is rewritten as multiplication by -1 and built through the ordinary operator
      // path.
      case UnaryMinus(exp) =>
        val negativeMultiplier = ValueOperand(LongValue(-1L))
        descend(Times(negativeMultiplier, exp))

      case UnaryNot(exp) =>
        descend(exp).map(json => Json.obj("$not" -> json))
    }

  def handleDivide(d: Divide): Result = {
    val oprName = getOperatorName(d)

    // For fields a and b, this builds a $cond that tests "$b" against 0. The built right side
    // appears twice, once in the test and once inside the division.
    for {
      lhs <- descend(d.lhs)
      rhs <- descend(d.rhs)
      agg <- Right(Json.obj(
        "$cond" -> Json.obj(
          "if"   -> Json.obj("$eq" -> Json.arr(rhs, Json.fromInt(0))),
          "then" -> Json.Null, //division by zero yields null
          "else" -> Json.obj(
            oprName -> Json.arr(
              lhs,
              rhs
            )
          )
        )
      ))
    } yield agg

  }

  def handleOperator(opr: Operator): Result = {

    val oprName = getOperatorName(opr)

    for {
      lhs <- descend(opr.lhs)
      rhs <- descend(opr.rhs)
      agg <- Right(Json.obj(
        oprName -> Json.arr(
          lhs,
          rhs
        )
      ))
    } yield agg
  }

  def handleValueOperand(data: Data.Value): Result =
    data match {
      case StringValue(value)  => Right(Json.fromString(value))
      case LongValue(value)    => Right(Json.fromLong(value))
      case DoubleValue(value)  =>
        // doubles that cannot be represented as JSON numbers give None
        Json.fromDouble(value) match {
          case Some(value) => Right(value)
          case None        => Left(Error(s"Double operands issue: $value"))
        }
      case BooleanValue(value) => Right(Json.fromBoolean(value))
    }

  /**
   * Symbols outside these nine throw a MatchError instead of returning a Left.
   */
  def getOperatorName(opr: Operator): String = opr.symbol match {
    case "*"  => "$multiply"
    case "+"  => "$add"
    case "-"  => "$subtract"
    case "/"  => "$divide"
    case "<"  => "$lt"
    case "="  => "$eq"
    case ">"  => "$gt"
    case "<=" => "$lte"
    case ">=" => "$gte"
  }
}
