package ambience
package etl

/** This trait exists to encapsulate the fact that chainsets can be retrieved
  * two different ways: by name, and by ID.
  */
sealed trait ChainSetIdentifier

object ChainSetIdentifier {
  /** Predicate that is false for '[' and ']' chars and true for everything else. */
  def noSquareBrackets(c: Char): Boolean = c match {
    // Brackets are removed anywhere in the name, not only at the ends, so "[a]b" becomes "ab".
    case '[' | ']' => false
    case _         => true
  }
}

/** This conveys to the system that we want to get a chainset by the `name` key, not by its ID. */
final case class ChainSetName(rawChainsetName: String) extends ChainSetIdentifier {
  /** Strip square brackets from the chainset name if there are any. */
  lazy val chainsetName = rawChainsetName.filter(ChainSetIdentifier.noSquareBrackets)
}

/** This conveys to the system that we want to get a chainset by the `_id` key, not by its name. */
final case class ChainSetId(chainsetId: String) extends ChainSetIdentifier
