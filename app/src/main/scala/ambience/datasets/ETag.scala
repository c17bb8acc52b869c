/*
 * Builds optional ETag values from raw strings by trimming whitespace and one pair of surrounding
 * double quotes, then returning None when nothing is left.
 */
package ambience.datasets

object ETag {
  // Create an etag, forcing empty string to None
  def apply(s: String): Option[ETag] = {
    stripQuotes(s) match {
      case ""   ⇒ None
      case good ⇒ Some(new ETag(good))
    }
  }

  def apply(s: Option[String]): Option[ETag] = {
    s.map(stripQuotes) match {
      case None | Some("") ⇒ None
      case Some(good)      ⇒ Some(new ETag(good))
    }
  }

  private def stripQuotes(s: String): String = {
    val test = s.trim
    // A lone quote character has length one, so it is kept.
    if (test.length >= 2 && test.startsWith("\"") && test.endsWith("\""))
      test.substring(1, test.length - 1).trim
    else
      test
  }
}

final case class ETag private (value: String) extends AnyVal
