/*
 * Immutable case-class value pairing a language code with a language name; both parameters have
 * defaults.
 */
package ambience.form

final case class Language(languageCode: String = "", languageName: String = "")
