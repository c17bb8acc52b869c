/*
 * Immutable record of a temporary id, invalid-translation count, languages and master flag.
 */
package ambience
package i18n
package common

/**
 * Defaults to an empty id, zero invalid translations and one default Language.
 */
final case class ImportInfo(
  tempId: String = "",
  invalidTranslationTotal: Int = 0,
  importedLanguages: List[Language] = List(Language()),
  isMaster: Boolean = false
)
