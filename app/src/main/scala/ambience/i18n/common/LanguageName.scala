/*
 * A value class that types a name String apart from LanguageCode.
 */
package ambience.i18n.common

final case class LanguageName(value: String) extends AnyVal
