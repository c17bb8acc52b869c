/*
 * A value class that gives a language code String its own type.
 */
package ambience.i18n.common

final case class LanguageCode(value: String) extends AnyVal
