/*
 * Holds three dot-terminated name prefixes as shared string constants.
 */
package ambience.repository.archive

object ArchiveConstants {

  val ElxLinkPrefix       = "elx.link."
  val ElxHiddenPrefix     = "elx.hidden."
  val ElxHiddenLinkPrefix = "elx.hiddenlink."

}
