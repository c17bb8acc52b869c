/*
 * Wraps a theme id string that converts implicitly back to String.
 */
package ambience.theme

import scala.language.implicitConversions

final case class ThemeId(
  value: String
) extends AnyVal
object ThemeId {
  implicit def themeIdToString(id: ThemeId): String = id.value
}
