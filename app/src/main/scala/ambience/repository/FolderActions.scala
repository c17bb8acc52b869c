/*
 * Pairs each folder action name with a panel builder for the chosen folder and with the action run
 * on the submitted answers, and turns an item's tags into the text the tag editor starts with.
 * upload, upload-archive and download-zip have panels but no entry in actions.
 */
package ambience
package repository

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions._
import com.alvator.arch.Path
import io.circe.Json
import monix.eval.Task

/** The actions on a folder, by name: the panel each asks its questions with, and the action run on the answers. */
object FolderActions {
  def text(value: String): Json = Panel.text(value)

  /**
   * Builders take the folder's path or name where the panel needs it; move-folder's takes the user
   * instead, and edit-tags is the one built inside a Task rather than with Task.now.
   */
  val panels: Map[String, (User, Metadata.Item) => Task[Panel]] = Map(
    "add-folder"            -> ((_, _) => Task.now(AddFolder.panel)),
    "rename-folder"         -> ((_, f) => Task.now(RenameFolder.panel(f.path.name))),
    "move-folder"           -> ((u, _) => Task.now(MoveFolder.panel(u))),
    "copy-folder"           -> ((_, f) => Task.now(CopyFolder.panel(f.path))),
    "delete-folder"         -> ((_, f) => Task.now(DeleteFolder.panel(f.path))),
    "delete-multi-files"    -> ((_, f) => Task.now(DeleteMultiFiles.panel(f.path))),
    "access-control-folder" -> ((_, f) => Task.now(AccessControlFolder.panel(f.path))),
    "edit-tags"             -> ((_, f) => EditTags.panelT(tagText(f))),
    "upload"                -> ((_, _) => Task.now(Upload.panel)),
    "upload-archive"        -> ((_, _) => Task.now(UploadArchive.panel)),
    "download-zip"          -> ((_, _) => Task.now(DownloadZip.panel))
  )

  /**
   * Each action takes the user and the panel's answers as JSON; a name missing here has no action
   * to run.
   */
  val actions: Map[String, (User, Json) => Task[ActionResult]] = Map(
    "add-folder"            -> AddFolder.apply,
    "rename-folder"         -> RenameFolder.apply,
    "move-folder"           -> MoveFolder.apply,
    "copy-folder"           -> CopyFolder.apply,
    "delete-folder"         -> DeleteFolder.apply,
    "delete-multi-files"    -> DeleteMultiFiles.apply,
    "access-control-folder" -> AccessControlFolder.apply,
    "edit-tags"             -> EditTags.apply
  )

  /**
   * Tag values are sorted before being joined with ", ", so the text does not depend on the order
   * the tags are kept in; for example values b and a give "a, b", and an item without tags gives
   * an empty string.
   */
  def tagText(item: Metadata.Item): String = item.tags.values.map(_.value).toList.sorted.mkString(", ")
}
