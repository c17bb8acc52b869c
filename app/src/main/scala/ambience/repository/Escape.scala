package ambience.repository

object Escape {
  private val Special = "\\^$.|?*+()[]{}/"

  /** The text as a regular expression matching it literally. */
  def regex(s: String): String = s.flatMap(c => if (Special.indexOf(c) >= 0) "\\" + c else c.toString)
}
