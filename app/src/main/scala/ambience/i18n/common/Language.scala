/*
 * Pairs a language code with its name as plain strings, both empty by default.
 */
package ambience.i18n.common

final case class Language(languageCode: String = "", languageName: String = "")
