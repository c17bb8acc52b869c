/*
 * Swaps characters that are awkward in stored names for placeholder tokens and back again,
 * applying the pairs in list order.
 */
package ambience.repository.archive

object SafeName {
  final case class Pair(bad: String, replacement: String)

  val pairs: List[Pair] = List(Pair(":", "@elx-colon@"),
                               Pair("<", "@elx-gt@"),
                               Pair(">", "@elx-lt@"),
                               Pair("|", "@elx-pipe@"),
                               Pair("\"", "@elx-quote@"),
                               Pair("?", "@elx-question@"))

  def safe(name: String): String =
    // For example, "a:b?" becomes "a@elx-colon@b@elx-question@".
    pairs.foldLeft(name)((s, pair) => s.replace(pair.bad, pair.replacement))

  def unsafe(name: String): String =
    // Any literal token already present in the input is also turned into its character, so
    // unsafe(safe(x)) returns x only when x has no tokens.
    pairs.foldLeft(name)((s, pair) => s.replace(pair.replacement, pair.bad))
}
