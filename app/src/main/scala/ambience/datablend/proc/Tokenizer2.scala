/*
 * Turns a string into a list of tokens in stages. It trims and uppercases the string, then applies
 * the preprocess string replacements in order. Next it strips regex pattern matches from the
 * front, and any unmatched rest becomes space-split words. Aliases then replace tokens, words that
 * parse as Int become numbers, and postprocess rules rewrite token sequences.
 */
package ambience
package datablend
package proc

import ambience.datablend.parser._

import scala.annotation.tailrec

class Tokenizer2(instructions: Instructions) {

  /**
   * The instruction list is split by kind once, keeping each kind's original order, since order
   * decides which rule wins.
   */
  val preprocess: List[PreProcess] = instructions.items.collect({case x: PreProcess => x})
  val patterns: List[Pattern] = instructions.items.collect({case x: Pattern => x})
  val aliases: List[Alias] = instructions.items.collect({case x: Alias => x})
  val postprocess: List[PostProcess] = instructions.items.collect({case x: PostProcess => x})
  val aliasMap: Map[Token, Token] = aliases.map(a => a.from -> a.to).toMap

  val cycleThreshold = 5

  def run(s: String): List[Token] = {
    val stage2 = {
      val stage1 = s.trim.toUpperCase
      preprocess.foldLeft(stage1)((x, c) => x.replace(c.from, c.to))
    }
    post(_run(stage2).map {
      // Aliases are checked first, so an aliased word is never turned into a number.
      case w if aliasMap.contains(w) => aliasMap(w)
      case w@Token.Word(s) =>
        try {
          s.toInt
          Token.Number(s)
        }
        catch {
          case _: NumberFormatException => w
        }
      case any => any
    })
  }

  private def post(tokens: List[Token]): List[Token] = {
    tokens match {
      case Nil => tokens
      case head :: tail =>
        // TODO use indexing instead of startsWith!
        postprocess.find(pp => tokens.startsWith(pp.from)) match {
          case None => head :: post(tail)
          case Some(pp) => pp.to ::: post(tokens.drop(pp.from.length))
        }
    }
  }

  // Replaces the placeholders $1, $2, ... in s with the matched groups
  private def fill(m: scala.util.matching.Regex.Match, s: String): String = {
    var ret = s
    for (i <- 1 to m.groupCount) {
      val g = m.group(i)
      // A group that did not take part in the match is null, so its placeholder is left in the
      // text.
      if (g != null) {
        ret = ret.replace("$" + i, g)
      }
    }
    ret
  }

  @tailrec
  private def _run(s: String, results: List[Token] = Nil): List[Token] = {
    if (s.isEmpty) results.reverse else {
      // The LazyList evaluates patterns only up to the first one matching at the start of s, so
      // declaration order sets priority.
      val matches = patterns.to(LazyList).flatMap(pat => pat.regex.findPrefixMatchOf(s).map((pat, _)))
      matches.headOption match {
        case None =>
          // Once no pattern matches, the whole rest becomes words, e.g. "FOO 12" gives Word(FOO),
          // Word(12), and later Number("12").
          val looseWords =
            s
            .split(" ").map(_.trim).filter(_.nonEmpty)
            .map(w => Token.Word(w)).toList
          // results is kept in reverse order
          _run("", looseWords.reverse ::: results)
        case Some((pattern, m)) => pattern match {
          case Pattern(_, name, value) =>
            _run(s.substring(m.end), Token.Pattern(name, fill(m, value)) :: results)
        }
      }
    }
  }

}
