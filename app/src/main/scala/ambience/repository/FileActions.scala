/*
 * Pairs each file action name with a panel builder for the chosen file and with the action run on
 * the submitted answers. The two maps share names except download, which has a panel but no action
 * here.
 */
package ambience
package repository

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions._
import io.circe.Json
import monix.eval.Task

/** The actions on a file, by name: the panel each asks its questions with, and the action run on the answers. */
object FileActions {
  /**
   * Same setup JSON as Panel.text: a Text item holding value.
   */
  def text(value: String): Json = Panel.text(value)

  /**
   * Most panels are ready at once via Task.now; edit-tags is built by EditTags.panelT, seeded with
   * the file's tags as FolderActions.tagText joins them.
   */
  val panels: Map[String, (User, Metadata.Item) => Task[Panel]] = Map(
    "rename-file"         -> ((_, f) => Task.now(RenameFile.panel(f.path.name))),
    "move-file"           -> ((u, _) => Task.now(MoveFile.panel(u))),
    "copy-file"           -> ((_, f) => Task.now(CopyFile.panel(f.path))),
    "delete-file"         -> ((_, _) => Task.now(DeleteFile.panel)),
    "access-control-file" -> ((_, f) => Task.now(AccessControlFile.panel(f.path))),
    "edit-tags"           -> ((_, f) => EditTags.panelT(FolderActions.tagText(f))),
    "download"            -> ((_, _) => Task.now(Download.panel))
  )

  /**
   * Each action takes the user and the panel's answers as JSON.
   */
  val actions: Map[String, (User, Json) => Task[ActionResult]] = Map(
    "rename-file"         -> RenameFile.apply,
    "move-file"           -> MoveFile.apply,
    "copy-file"           -> CopyFile.apply,
    "delete-file"         -> DeleteFile.apply,
    "access-control-file" -> AccessControlFile.apply,
    "edit-tags"           -> EditTags.apply
  )
}
