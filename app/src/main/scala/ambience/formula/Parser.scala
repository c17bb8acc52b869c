/*
 * Turns formula text into Calculator expressions with a tokenizer and a recursive-descent reader.
 * tokenize splits the text into numbers, strings, words and symbols. parse then builds a Reader
 * over those tokens, which has one method per precedence level; each method calls the next tighter
 * level, and all of them share the mutable pos cursor. The whole input must be used, or parse
 * fails naming the first token left over.
 */
package ambience.formula

import Calculator._
import Data._

/**
 * Reads a formula: numbers (`12`, `1.5`), strings in double quotes (`\` escapes the next
 * character), `TRUE`/`FALSE`, identifiers (field names, dotted for nested fields), brackets and,
 * from lowest to highest precedence: `OR`, `AND`, `NOT`, comparisons (`= != <> < <= > >=`),
 * `+ -`, `* /`, unary minus. Keywords are not case sensitive.
 */
object Parser {
  /**
   * Holds the word as written, dots included, such as customer.name.
   */
  final case class Identifier(value: String)

  private sealed trait Token
  private final case class Num(text: String) extends Token
  private final case class Str(text: String) extends Token
  private final case class Word(text: String) extends Token
  private final case class Sym(text: String) extends Token

  /**
   * Two-character operators are listed first so that "<=" is not read as "<" followed by "=".
   */
  private val Symbols = List("<=", ">=", "!=", "<>", "=", "<", ">", "+", "-", "*", "/", "(", ")")

  private def tokenize(s: String): Either[Error, List[Token]] = {
    val out = List.newBuilder[Token]
    var i = 0
    while (i < s.length) {
      val ch = s.charAt(i)
      if (ch.isWhitespace) i += 1
      else if (ch == '"') {
        val sb = new StringBuilder
        var j = i + 1
        while (j < s.length && s.charAt(j) != '"') {
          // Skips the backslash and appends the next character as is, so "a\"b" reads as a"b.
          if (s.charAt(j) == '\\' && j + 1 < s.length) j += 1
          sb.append(s.charAt(j))
          j += 1
        }
        // Reaching the end without a closing quote fails with the position of the opening quote.
        if (j >= s.length) return Left(Error(s"Unterminated string at $i"))
        out += Str(sb.toString)
        i = j + 1
      } else if (ch.isDigit) {
        var j = i + 1
        // Digits and dots are taken together without checking, so "1.2.3" becomes one token and
        // fails later in primary as an invalid number.
        while (j < s.length && (s.charAt(j).isDigit || s.charAt(j) == '.')) j += 1
        out += Num(s.substring(i, j))
        i = j
      } else if (Character.isJavaIdentifierStart(ch)) {
        var j = i + 1
        // Dots may follow the first character so that a dotted identifier stays one token. A
        // leading '.' matches no rule and is an error.
        while (j < s.length && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.')) j += 1
        out += Word(s.substring(i, j))
        i = j
      } else Symbols.find(s.startsWith(_, i)) match {
        case Some(sym) => out += Sym(sym); i += sym.length
        case None      => return Left(Error(s"Unexpected '$ch' at $i"))
      }
    }
    Right(out.result())
  }

  def parse(text: String): Either[Error, Expression] =
    tokenize(text).flatMap { tokens =>
      val p = new Reader(tokens.toVector)
      p.or().flatMap { exp =>
        // Leftover tokens fail: "1 2" gives "Unexpected 2 in formula".
        if (p.pos == tokens.length) Right(exp)
        else Left(Error(s"Unexpected ${p.describe} in formula"))
      }
    }

  private class Reader(tokens: Vector[Token]) {
    /**
     * Cursor shared by every level; a level moves it past an operator only after peeking that
     * operator.
     */
    var pos = 0

    def peek: Option[Token] = tokens.lift(pos)
    def describe: String = peek.map {
      case Num(t) => t
      case Str(t) => "\"" + t + "\""
      case Word(t) => t
      case Sym(t) => t
    }.getOrElse("end")

    def isWord(w: String): Boolean = peek.exists { case Word(t) => t.equalsIgnoreCase(w); case _ => false }
    def isSym(syms: String*): Option[String] = peek.collect { case Sym(t) if syms.contains(t) => t }

    def or(): Either[Error, Expression] = and().flatMap { lhs =>
      var acc: Either[Error, Expression] = Right(lhs)
      // Left-associative: a OR b OR c builds Or(Or(a, b), c).
      while (acc.isRight && isWord("OR")) { pos += 1; acc = for (l <- acc; r <- and()) yield Or(l, r) }
      acc
    }

    def and(): Either[Error, Expression] = not().flatMap { lhs =>
      var acc: Either[Error, Expression] = Right(lhs)
      while (acc.isRight && isWord("AND")) { pos += 1; acc = for (l <- acc; r <- not()) yield And(l, r) }
      acc
    }

    def not(): Either[Error, Expression] =
      // NOT binds looser than comparisons, so NOT a = b reads as Not(Compare(=, a, b)), and
      // repeated NOTs nest.
      if (isWord("NOT")) { pos += 1; not().map(Not(_)) } else comparison()

    def comparison(): Either[Error, Expression] = additive().flatMap { lhs =>
      isSym("=", "!=", "<>", "<", "<=", ">", ">=") match {
        // Only one comparison is read: in a < b < c, reading stops after a < b and parse fails at
        // the second '<'.
        case Some(op) => pos += 1; additive().map(rhs => Compare(op, lhs, rhs))
        case None     => Right(lhs)
      }
    }

    def additive(): Either[Error, Expression] = multiplicative().flatMap { lhs =>
      var acc: Either[Error, Expression] = Right(lhs)
      var op = isSym("+", "-")
      while (acc.isRight && op.nonEmpty) {
        pos += 1
        val o = op.get
        // Left-associative: 10 - 3 - 2 builds Arithmetic(-, Arithmetic(-, 10, 3), 2), which works
        // out to 5.
        acc = for (l <- acc; r <- multiplicative()) yield Arithmetic(o, l, r)
        op = isSym("+", "-")
      }
      acc
    }

    def multiplicative(): Either[Error, Expression] = unary().flatMap { lhs =>
      var acc: Either[Error, Expression] = Right(lhs)
      var op = isSym("*", "/")
      while (acc.isRight && op.nonEmpty) {
        pos += 1
        val o = op.get
        acc = for (l <- acc; r <- unary()) yield Arithmetic(o, l, r)
        op = isSym("*", "/")
      }
      acc
    }

    def unary(): Either[Error, Expression] =
      // Unary minus binds tighter than * and /, so -2 * 3 reads as Negate(2) * 3. Number tokens
      // themselves are never negative.
      if (isSym("-").nonEmpty) { pos += 1; unary().map(Negate(_)) } else primary()

    def primary(): Either[Error, Expression] = peek match {
      // A dot makes the number a Double, otherwise a Long; digits too large for a Long give
      // "Invalid number".
      case Some(Num(t)) =>
        pos += 1
        (if (t.contains('.')) t.toDoubleOption.map(DoubleValue(_)) else t.toLongOption.map(LongValue(_)))
          .map(Literal(_)).toRight(Error(s"Invalid number $t"))
      case Some(Str(t)) => pos += 1; Right(Literal(StringValue(t)))
      case Some(Word(t)) if t.equalsIgnoreCase("TRUE")  => pos += 1; Right(Literal(BooleanValue(true)))
      case Some(Word(t)) if t.equalsIgnoreCase("FALSE") => pos += 1; Right(Literal(BooleanValue(false)))
      // The three keywords cannot be identifiers. Any other word, such as TRUEISH, becomes a Field
      // whose value is looked up when the formula is calculated.
      case Some(Word(t)) if !List("AND", "OR", "NOT").exists(t.equalsIgnoreCase) => pos += 1; Right(Field(Identifier(t)))
      case Some(Sym("(")) =>
        pos += 1
        or().flatMap { exp =>
          // Without a closing ')', the error names what was found instead, which is "end" at the
          // end of the input.
          if (isSym(")").nonEmpty) { pos += 1; Right(exp) } else Left(Error(s"Expected ')' but found $describe"))
        }
      // Covers a stray operator or keyword, and an empty formula, which gives "Unexpected end in
      // formula".
      case _ => Left(Error(s"Unexpected $describe in formula"))
    }
  }
}
