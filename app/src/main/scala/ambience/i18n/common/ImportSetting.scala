/*
 * Import options default to empty IDs, no languages, non-master, and importOption set to
 * overwrite.
 */
package ambience.i18n.common

final case class ImportSetting(
    masterId: String = "",
    tempId: String = "",
    languageToImport: Set[String] = Set.empty,
    setting: Map[String, String] = Map("importOption" -> "overwrite"),
    isMaster: Boolean = false
)
