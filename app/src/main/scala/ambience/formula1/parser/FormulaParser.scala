/*
 * Turns a formula string into an Expression tree. The string is tokenized, each square-bracket
 * span is folded into an IdGroup token and each parenthesised span into a BracketGroup token, and
 * the nested token list is then parsed by recursive descent. descend reads one operand and passes
 * the remaining tokens to descendOpRhs, which on a binary operator calls descend on all the rest.
 * Binary chains therefore nest to the right without precedence, so 1 * 2 + 3 gives Times(1,
 * Plus(2, 3)). Failures travel as Left values, and each for-comprehension stops at the first one.
 */
package ambience.formula1.parser

import ambience.formula1.Formula.UnaryPrefixes
import ambience.formula1.parser.Data.{DoubleValue, LongValue, StringValue, Value}
import ambience.formula1.Formula._
import ambience.formula1.parser.Tokenizer.{CharToken, IdentifierToken, NumberToken, StringToken, Token}
import ambience.formula1.{Error, ErrorToken, ErrorType}

import scala.collection.mutable.ListBuffer

object FormulaParser {
  type Proc[E <: ErrorType] = (List[Token]) => Either[E, List[Token]]
  type ExpResult = Either[ErrorType, Expression]

  /**
   * Renders its grouped tokens space-separated inside parentheses.
   */
  case class BracketGroup(toks: List[Token]) extends Token {
    override def s: String = toks.mkString("(", " ", ")")
  }

  /**
   * Renders its grouped tokens with no separator inside square brackets.
   */
  case class IdGroup(toks: List[Token]) extends Token {
    override def s: String = toks.mkString("[", "", "]")
  }

  def parse(s: String): ExpResult = {
    Right(new Tokenizer(s).toList)

    // Square brackets are grouped before parentheses, so the bracket pass sees column references
    // as single IdGroup tokens.
    val parseIds = new Parser(CharToken("["), CharToken("]"), items => IdGroup(items))
    val parseBrackets = new Parser(CharToken("("), CharToken(")"), items => BracketGroup(items))

    val result = for {
      tokens <- Right(new Tokenizer(s).toList)
      ids <- parseIds.apply(tokens)
      res <- parseBrackets.apply(ids)
    } yield res

    result.flatMap(toks => descend(toks))
  }

  def descend(toks: List[Token]): Either[ErrorType, Expression] = {
    toks match {
      case Nil => Left(Error("No expression found"))
      // A column reference has no failure case, so its FieldOperand goes straight to the
      // right-hand side.
      case (x: IdGroup) :: tail => descendOpRhs(descendColumn(x.toks), tail)
      case (x: BracketGroup) :: tail => for {
        lhs <- descend(x.toks)
        result <- descendOpRhs(Bracketed(lhs), tail)
      } yield result
      case (x: StringToken) :: tail => descendOpRhs(ValueOperand(StringValue(x.s)), tail)
      case (x: NumberToken) :: tail => descendOpRhs(ValueOperand(asNumberValue(x.s)), tail)
      // A prefix symbol becomes unary only before a number or a bracket group, so in "- x" the
      // minus falls through to the error case.
      case CharToken(s) :: NumberToken(n) :: tail if isUnaryPrefix(s) => symbolUnary(s, n, tail)
      case CharToken(s) :: BracketGroup(items) :: tail if isUnaryPrefix(s) => symbolBracketUnary(s, items, tail)
      case IdentifierToken(s) :: BracketGroup(items) :: tail =>
        if (isUnaryPrefix(s)) logicUnary(s, items, tail)
        else tokenizeIdentifier(s, items, tail)
      case IdentifierToken(s) :: tail if isBool(s) => for {
        lhs <- boolExp(s)
        result <- descendOpRhs(lhs, tail)
      } yield result
      // Catches tokens that cannot start an operand, such as an identifier with no bracket group
      // after it that is not true or false, and carries the offending token in the error.
      case _ => Left(ErrorToken(s"[1] Unexpected token: ${toks.headOption}", toks.headOption))
    }
  }

  def boolExp(s: String): ExpResult = {
    def operand(bool: Boolean) = ValueOperand(Data.BooleanValue(bool))
    s match {
      case "true" => Right(operand(true))
      case "false" => Right(operand(false))
      case other => Left(Error(s"[4] Boolean parse error. Unexpected token: $other"))
    }
  }

  def symbolUnary(symbol: String, num: String, tail: List[Token]): ExpResult = {
    symbol match {
      case "-" => descendOpRhs(UnaryMinus(ValueOperand(asNumberValue(num))), tail)
      case unexpected => Left(Error(s"[3] Symbol unary parse error. Unexpected token: ${unexpected.headOption}"))
    }
  }

  def symbolBracketUnary(symbol: String, bracketItems: List[Token], tail: List[Token]): ExpResult = {
    symbol match {
      case "-" => for {
        bracketed <- descend(bracketItems)
        result <- descendOpRhs(UnaryMinus(Bracketed(bracketed)), tail)
      } yield result
      case unexpected => Left(Error(s"[3] Symbol unary parse error. Unexpected token: ${unexpected.headOption}"))
    }
  }

  def logicUnary(symbol: String, bracketItems: List[Token], tail: List[Token]): ExpResult = {
    symbol match {
      case "NOT" => for {
        bracketed <- descend(bracketItems)
        result <- descendOpRhs(UnaryNot(Bracketed(bracketed)), tail)
      } yield result
      case unexpected => Left(Error(s"[3] Logic unary parse error. Unexpected token: ${unexpected.headOption}"))
    }
  }

  def tokenizeIdentifier(identifier: String, bracketItems: List[Token], tail: List[Token]): ExpResult = {
    // Split the arguments on commas; groups and their tokens are collected in reverse order
    val grouped = bracketItems
      .foldLeft(List(List.empty[Token]))((list, t) => {
        if (t == CharToken(",")) List.empty[Token] +: list
        else list.drop(1).+:(list.take(1).flatten.+:(t))
      })

    val exps = ListBuffer.empty[Expression]
    if (grouped.nonEmpty) {
      grouped.reverse.foreach(list => {
        // Empty groups, as from f() or a trailing comma, add no argument.
        if (list.nonEmpty) {
          descend(list.reverse).foreach(elem => exps.addOne(elem))
        }
      })
    }

    descendOpRhs(Function(identifier, exps.toList), tail)
  }

  def descendOpRhs(lhs: Expression, toks: List[Token]): ExpResult = {
    toks match {
      case Nil => Right(lhs)
      // The right operand is everything after the operator, parsed by a fresh descend call.
      case CharToken(s) :: tail if s == "*" => descend(tail).map(rhs => Times(lhs, rhs))
      case CharToken(s) :: tail if s == "+" => descend(tail).map(rhs => Plus(lhs, rhs))
      case CharToken(s) :: tail if s == "-" => descend(tail).map(rhs => Minus(lhs, rhs))
      case CharToken(s) :: tail if s == "/" => descend(tail).map(rhs => Divide(lhs, rhs))
      // AS is matched case-insensitively, but only when it and a single name are the last two
      // tokens, giving As(lhs, name).
      case IdentifierToken(s) :: IdentifierToken(name) :: Nil if s.toUpperCase == "AS" => Right(As(lhs, name))
      case _ => Left(ErrorToken(s"[2] Unexpected token: ${toks.headOption}", toks.headOption))
    }
  }

  def descendColumn(toks: List[Token]): FieldOperand = {
    def concat(s1: String, s2: String) = if (s1 == "") s2 else s"$s1 $s2"
    // An empty [] yields a field with an empty identifier.
    if (toks.isEmpty) FieldOperand(IdentifierToken(""))
    else {
      // A "." token starts a new part, and other tokens are joined to the current part with single
      // spaces, so [first name] gives "first name". The dots themselves are not kept in the name.
      val parts = toks.foldLeft(List(""))((list, t) => {
        if (t.s == ".") "" +: list
        else list.headOption.map(d => concat(d, t.s)).toList ++ list.drop(1)
      })
      FieldOperand(IdentifierToken(parts.mkString("")))
    }
  }

  private def asNumberValue(s: String): Value = {
    // Any "." makes a DoubleValue, so "3.5" gives DoubleValue(3.5) and "42" gives LongValue(42).
    // toLong throws NumberFormatException for digits beyond the Long range.
    if (s.indexOf(".") >= 0) DoubleValue(s.toDouble)
    else LongValue(s.toLong)
  }

  private def isUnaryPrefix(prefix: String): Boolean = {
    UnaryPrefixes.contains(prefix)
  }

  private def isBool(s: String): Boolean = s == "true" | s == "false"

}
