/*
 * Closed set of six singleton style attributes; sealing lets the compiler check matches over
 * StyleKey for exhaustiveness.
 */
package ambience.richtext

sealed trait StyleKey

object StyleKey {
  object ForegroundColor   extends StyleKey
  object BackgroundColor   extends StyleKey
  object FontBold          extends StyleKey
  object FontItalic        extends StyleKey
  object FontUnderline     extends StyleKey
  object FontStrikethrough extends StyleKey
}
