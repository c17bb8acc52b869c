package ambience.datablend.proc

import ambience.datablend.proc.WordFrequencyBlend._
import ambience.datablend.proc.Model._

object WordFrequencyBlend {
  case class Weighting(essential : Boolean,
                       overall : Double = 1.0,
                       plus : Double = 1.0,
                       minus : Double = 1.0)

  // Tokens shared by two sets and tokens found in only one of them.
  case class Intersection(matching : Set[Token], different : Set[Token])

  case class Column(wf : WordFrequency, weighting : Weighting)

  // Best matching description and its certainty
  case class Match(desc : Desc, certainty : Certainty)

  // Splits two token sets into items that match and items that are different
  // Words that only differ in plurals count as matching
  def intersect(a : Set[Token], b : Set[Token]) : Intersection = {
    if(a == b)
      Intersection(a, Set[Token]())
    else {
      // Simple matching without considering word plurals.
      val matching = a.intersect(b)
      val remaining = (a ++ b) -- matching
      // Only Token.Word items are checked for plural variants; patterns and numbers must match
      // exactly.
      val aRemainingWords = (a -- matching).collect{case a : Token.Word => a}
      val bRemainingWords = (b -- matching).collect{case a : Token.Word  => a}

      // Expanding on the words that did not match, parse for potential variations in word plurals
      val variants = plurals( aRemainingWords, bRemainingWords )

      // Produce results, eliminating words that only differ in plurals.
      // Note that it is possible that there are still matches not captured.
      Intersection( matching ++ variants, remaining -- variants)
    }
  }

  def plurals(aWords : Set[Token.Word], bWords : Set[Token.Word]) : Set[Token] = {
    // Both forms of every unmatched word in a, so a word in b matches whether a holds its singular
    // or its plural.
    val sHandler = aWords.flatMap(s => singularAndPlural(s))
    val pluralDifference = bWords.filter(sHandler.contains)
    // Both spellings are returned, e.g. a={CAT}, b={CATS} gives {CAT, CATS}, so intersect moves
    // both out of different.
    pluralDifference.flatMap(s => singularAndPlural(s))
  }

  // Produces singulars and their plural
  def singularAndPlural(s: Token.Word) : Set[Token.Word] = {
    // Only an uppercase trailing "S" is recognised: "CATS" gives {CATS, CAT} and "CAT" gives {CAT,
    // CATS}.
    if (s.s.endsWith("S"))
      Set(s, Token.Word(s.s.stripSuffix("S")))
    else
      Set(s, Token.Word(s"${s.s}S"))
  }

  case class BlendData(target : Array[Desc], columns : Array[Column]) {
    def toBlend() : WordFrequencyBlend =
      new WordFrequencyBlend(target, columns)
  }
}

class WordFrequencyBlend(val target : Array[Desc], columns : Array[Column]) {

  class Results(combined : Map[Desc, Array[Match]]) {
    def certainty(min : Double) : Vector[Pair] =
      combined.toVector.flatMap { case (desc, ms) =>
        // The minimum is inclusive.
        ms.filter(m => m.certainty.value >= min)
          .map(m => Pair(desc.original.idx, m.desc.original.idx, m.certainty.value))
      }

    def certaintyData(min : Double) : Vector[PairData] =
      combined.toVector.flatMap { case (desc, ms) =>
        ms.filter(m => m.certainty.value >= min)
          .map(m => PairData(desc.original, m.desc.original, m.certainty.serialize()))
      }
  }

  def getData() =
    BlendData(target, columns)

  def run(src : Desc) : Match = {
    // Loop variables
    var bestDesc : Desc = null
    var bestCert : Certainty = null
    var bestValue = -1.0d
    // Compares description to all target values
    var i = 0

    while (i < target.length) {
      val result = matches(src, target(i))
      val resultValue = result.value
      // Strict comparison keeps the earliest target on ties. Because bestValue starts at -1.0, the
      // first target scoring 0 or more is taken; an empty target gives Match(null, null).
      if (resultValue > bestValue ) {
        bestDesc = target(i)
        bestCert = result
        bestValue = resultValue
      }

      i += 1
    }

    Match(bestDesc, bestCert)
  }

  private def matches(a : Desc, b : Desc) : Certainty = {
    // Columns with overall weighting of zero or less are skipped; zipWithIndex keeps the original
    // column index for looking up a.words and b.words.
    val useful = columns.zipWithIndex.filter(_._1.weighting.overall > 0.0d).toList
    val certainties = useful.map { case (col, idx) =>
      (col, matches(col, a.words(idx), b.words(idx)))
    }

    // Determine Essentials
    if (certainties.exists{ case (col, cert) => col.weighting.essential && cert.value == 0 } )
      Certainty.Score(0.0d, "Essential missing")
    else
      Certainty.WeightedMean(
        certainties.map(_._2),
        useful.map(_._1.weighting.overall),
        "Across all fields"
      )
  }

  private def matches(col : Column, a : Set[Token], b : Set[Token]) : Certainty = {
    if(a == b) {
      Certainty.Weighted(col.weighting.plus, Certainty.Score(1.0, "Exact match"), "Balance")
    } else {
      val intersection = intersect(a, b)
      if(intersection.matching.nonEmpty) {
        // Rebalancing if there are more different than matching (+-2), the issue is one of reducing the minus weighting
        val weightingMinus = if( intersection.matching.size + 2 < intersection.different.size ) 1.0 else col.weighting.minus
        val plusScore = {
          // Positive score based on how many matches
          val plusMean = Certainty.Mean(
            intersection.matching.map(ranking(col.wf, _)).toSeq,
            "Tokens in field"
          )
          Certainty.Weighted(col.weighting.plus, plusMean, "Positive")
        }
        val minusScore = {
          // Negative score based on the words that did not match
          val minus = if (intersection.different.nonEmpty)
            Certainty.Mean(intersection.different.map(ranking(col.wf, _)).toSeq, "Tokens missing")
          else
            Certainty.Score(0.0d, "All present")

          Certainty.Weighted(weightingMinus, minus, "Negative")
        }

        Certainty.PosNeg(
          plusScore,
          minusScore,
          "Overall"
        )
      } else {
        Certainty.Score(0.0d, s"No similarity ${a.mkString("[", ",", "] ")}${b.mkString("[", ",", "]")}" )
      }
    }
  }

  /**
   * Words are weighted by their frequency ranking; patterns and numbers always count a flat 1.0.
   */
  def ranking(wf : WordFrequency, token: Token) : Certainty = token match {
    case a : Token.Word =>
      Certainty.Weighted(
        wf.ranking(a.s),
        Certainty.Score( 1.0d, f"Exact word ${a.s} (${wf.ranking(a.s)}%03f)"),
        "Word ranking"
      )

    case a : Token.Pattern =>
      Certainty.Score(1.0d, s"${a.name}(${a.value})")

    case a : Token.Number =>
      Certainty.Score(1.0d, s"Exact number ${a.toString}")
  }
}
