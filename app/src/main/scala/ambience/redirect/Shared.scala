package ambience.redirect

/** What the redirect editor, the redirector and the redirect steps share: the status-code names and the characters a URL may not hold. */
object Shared {
  val Http303 = "303 See Other"
  val Http307 = "307 Temporary Redirect"
  val Http308 = "308 Permanent Redirect"

  // Characters that can't stand in a stored redirect path (the query, fragment, escapes and whitespace)
  val Disallowed: Set[Char] = Set(' ', '\t', '\n', '?', '#', '%', '"', '<', '>', '\\', '^', '`', '{', '|', '}')

  /** A status-code name, or its number as text, as the number; anything else is 307. */
  def convertToInt(code: String): Int = code match {
    case Http303 => 303
    case Http308 => 308
    case other   => other.trim.takeWhile(_.isDigit).toIntOption.filter(Set(303, 307, 308)).getOrElse(307)
  }
}
