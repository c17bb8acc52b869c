/*
 * Replaces each balanced open…close span in a token list with one token made by the grouper,
 * grouping inner spans first. apply pairs the first open with its close through findClose,
 * recurses on the suffix and the enclosed tokens, and returns an error for unbalanced delimiters.
 */
package ambience
package formula1
package parser

import ambience.formula1.parser.FormulaParser.Proc

import scala.annotation.tailrec

class Parser(
  open: Tokenizer.Token,
  close: Tokenizer.Token,
  grouper: List[Tokenizer.Token] => Tokenizer.Token
) extends Proc[ErrorType] {

  // Index of the close token that balances the nesting from idx on, or -1 if none.
  @tailrec
  private def findClose(
      idx: Int,
      tokens: Array[Tokenizer.Token],
      depth: Int = 0
  ): Int = {
    if (idx >= tokens.length) -1
    else {
      val t = tokens(idx)
      // Nested opens raise the depth so their closes are skipped; only a close at depth 0 is
      // returned.
      if (t == open)
        findClose(idx + 1, tokens, depth + 1)
      else if (t == close && depth > 0)
        findClose(idx + 1, tokens, depth - 1)
      else if (t == close) idx
      else findClose(idx + 1, tokens, depth)
    }

  }

  override def apply(
      tokens: List[Tokenizer.Token]
  ): Either[ErrorType, List[Tokenizer.Token]] = {
    val start = tokens.indexOf(open)
    // With no open, start is -1, so the scan begins at 0 and finds a stray close.
    val stop = findClose(start + 1, tokens.toArray)    
    if (start < 0 && stop < 0) {
      Right(tokens)
    } else if (start >= 0 && stop < 0) Left(Error(s"Missing close ${close.s}"))
    else if (start < 0 && stop >= 0)
      Left(Error(s"Unexpected close ${close.s}"))
    else if (start > stop) Left(Error(s"Unexpected close ${close.s}"))
    else {
      val (prefix, rest) = tokens.splitAt(start)
      // For example, [a, (, b, ), c] gives start=1 and stop=3, so prefix [a], middle [(, b, )],
      // suffix [c], and the result is [a, grouper([b]), c].
      val (middle, suffix) = rest.splitAt(stop - start + 1)
      require(
        middle.startsWith(open :: Nil),
        s"middle starts with: ${middle(0)} start=$start stop=$stop in $tokens"
      )
      require(
        middle.endsWith(close :: Nil),
        s"middle ends with: ${middle.lastOption} start=$start stop=$stop in $tokens"
      )

      for {
        sList <- this(suffix)
        mList <- this(middle.slice(1, middle.length - 1))
        list  <- Right(grouper(mList) :: sList)
        list2 <- Right(prefix ++ list)
      } yield list2

    }

  }

}
