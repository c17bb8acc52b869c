package ambience.configeditor

// Reply to a save: the version written (0 when the save was refused or failed) and the error text.
final case class SaveResponse(newVersion: Int, error: Option[String])

// Reply to a QuickConfig read: the latest enabled version (0 when none) and its HOCON text.
final case class GetResponse(version: Int, content: String)
