/*
 * Reduces a path to its final name, replaces each of $&*?<>: with an underscore, and trims the
 * result.
 */
package ambience.ie

object Util {
  def safeString(s: String): String =
    if (s.contains("\\"))
      // For example, C:\a/b.txt first becomes a/b.txt and then b.txt.
      safeString(s.substring(s.lastIndexOf("\\") + 1))
    else if (s.contains("/"))
      safeString(s.substring(s.lastIndexOf("/") + 1))
    else
      "$&*?<>:".foldLeft(s)((ss, c) => ss.replace(c.toString, "_")).trim
}
