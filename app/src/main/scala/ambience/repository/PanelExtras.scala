package ambience.repository

import ambience.panel.Panel.ItemType

/** The repository's own kinds of panel item, and their setups, as the browser draws them. */
object PanelExtras {
  val FolderChooser: ItemType   = ItemType("FolderChooser")
  val DeleteWarning: ItemType   = ItemType("DeleteWarning")
  val MultiFileDelete: ItemType = ItemType("MultiFileDelete")
  val AccessRights: ItemType    = ItemType("AccessRights")
  val EditTags: ItemType        = ItemType("EditTags")

  /** The folder the chooser opens at. */
  final case class FolderChooserSetup(path: String)
  final case class DeleteWarningSetup(path: String)
  final case class MultiFileDeleteSetup(path: String)
  final case class AccessRightsSetup(path: String)
  /** tags: the current tags, comma-separated; choices: the tags offered. */
  final case class EditTagsSetup(tags: String, choices: List[String])

  final case class Access(by: String, write: Boolean)
  final case class User(id: String, name: String)
  final case class Role(id: String, name: String)

  /** The rules that apply at path, set at definedAt (the path itself or a folder above it). */
  final case class ACL(path: String, definedAt: String, rules: List[Access], users: List[User], roles: List[Role])

  /** New rules for path, sent back from the AccessRights panel. */
  final case class AccessRightsChange(path: String, acl: ACL)
}
