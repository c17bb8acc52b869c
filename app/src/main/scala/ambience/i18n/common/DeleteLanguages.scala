/*
 * Pairs an id with language codes held in a Set, so a repeated code collapses to one entry.
 */
package ambience.i18n.common

case class DeleteLanguages(id: String, languageCodes: Set[String])
