package ambience.ud

import java.util.Calendar

object Util {

  // Keeps only the last path segment and replaces characters unsafe in file names with '_'
  def safeString(s: String): String =
    // Recursion handles mixed separators, e.g. "a\b/c" becomes "b/c" then "c".
    if (s contains "\\") safeString(s.substring((s lastIndexOf "\\") + 1))
    else if (s contains "/") safeString(s.substring((s lastIndexOf "/") + 1))
    else "$&*?<>:".foldLeft(s)((s, c) => s replace (c.toString, "_")).trim

  def now(): Long = Calendar.getInstance.getTimeInMillis

}
