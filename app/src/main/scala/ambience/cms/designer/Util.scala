/*
 * Collects the double-quoted href and src values found in a string, in order of appearance.
 */
package ambience.cms.designer

object Util {
  /**
   * Group 1 holds the text between the quotes.
   */
  val hrefPattern = """href=\"([^\"]+)"""".r
  val srcPattern  = """src=\"([^\"]+)"""".r

  def findHREF(str: String): List[String] =
    hrefPattern.findAllIn(str).matchData.flatMap { m =>
      Option(m.group(1))
    }.toList

  def findSRC(str: String): List[String] =
    srcPattern.findAllIn(str).matchData.flatMap { m =>
      Option(m.group(1))
    }.toList
}
