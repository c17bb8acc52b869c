/*
 * Describes one export: id, name, format, master flag and language codes.
 */
package ambience.i18n.common

case class ExportInfo(
  id: String,
  name: String,
  format: String,
  isMaster: scala.Boolean,
  languageCodes: Set[String] = Set()
)
