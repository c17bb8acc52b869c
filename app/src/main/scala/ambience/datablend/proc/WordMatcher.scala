package ambience.datablend.proc

import scala.collection.mutable

/**
  * Determines whether a sentence in the source ontology
  * matches a sentence in the target ontology.
  *
  * @param tokenize The function used to tokenize sentences
  */
class WordMatcher(tokenize: String => Set[String] = WordMatcher.tokenize) {

  val classifications: mutable.HashMap[(String, String), Double] = mutable.HashMap()

  /** Determines whether two sentences match. */
  def matchSourceAndTarget(source: String,
                           target: String,
                           threshold: Double = 100
                          ): Boolean = {
    // A threshold above 100 fails this assertion. The default of 100 needs the classified pairs to
    // average at least 100.
    assert(threshold <= 100)

    val sourceTokens = tokenize(source)
    val targetTokens = tokenize(target)

    // create a cross-product of words.
    val wordPairs = sourceTokens.
      flatMap(st => targetTokens.
        map(t => (st,t)))

    // get the probabilities (and ignore pairs without a classification)
    val probs = wordPairs.toList.flatMap(classifications.get)

    // With no classified pairs, 0.0 / 0 gives NaN, and NaN >= threshold is false, so such
    // sentences never match.
    probs.sum / probs.size >= threshold
  }

}

object WordMatcher {

  def tokenize(sentence: String): Set[String] = sentence.split(" ").toSet

  sealed trait MatchStatus
  case object Matched extends MatchStatus
  case object NoMatch extends MatchStatus

}
