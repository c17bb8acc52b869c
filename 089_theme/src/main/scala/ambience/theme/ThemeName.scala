package ambience
package theme

/**
 * Value class with no validation, so any string, even empty, is accepted.
 */
final case class ThemeName(value: String) extends AnyVal
