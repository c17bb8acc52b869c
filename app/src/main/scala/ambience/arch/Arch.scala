/*
 * Stateless string helpers: trim text to an Option, zero-pad numbers to two digits, and create or
 * check UUID strings.
 */
package ambience.arch

object Arch {
  def opts(s: String) : Option[String] = {
    // Blank or whitespace-only input becomes None, so opts("  a ") gives Some("a").
    val test = s.trim
    if (test.nonEmpty)
      Some(test)
    else
      None
  }
  def pad2(i : Int) : String = { if (i < 10) { "0" + i } else i.toString }

  def newUUID() : String = { java.util.UUID.randomUUID().toString }

  /**
   * Checks only a length of 36 and hyphens at indexes 8, 13, 18 and 23.
   */
  def isUUID (value : String) : Boolean = {
    value.length == 36 &&
    value(8) == '-' &&
    value(13) == '-' &&
    value(18) == '-' &&
    value(23) == '-'
  }
}
