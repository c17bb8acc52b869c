/*
 * Trims text to Some, turning blank or missing input into None.
 */
package ambience.developer

object Utils {
  def opts(s: Option[String]): Option[String]  = s.flatMap(opts)
  def opts(s: String):         Option[String]  = {
    val test = s.trim
    if (test.nonEmpty) Some(test) else None
  }
}
