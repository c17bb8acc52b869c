/*
 * Value-class wrapper for theme name strings.
 */
package ambience
package theme

import scala.language.implicitConversions

final case class ThemeName(value: String) extends AnyVal
object ThemeName {
  /**
   * Lets a ThemeName be passed where a String is expected.
   */
  implicit def themeNameToString(name: ThemeName): String = name.value
}
