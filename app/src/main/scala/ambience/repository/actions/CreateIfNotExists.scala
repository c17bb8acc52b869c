/*
 * Makes sure a folder exists at a path, creating missing ancestors from the root down.
 * ensureExists checks the target first, and doEnsureExists recurses to the empty path and then
 * checks each level on the way back. A level that is a file stops the walk with an error; any
 * missing level is created through AddFolder.
 */
package ambience.repository.actions

import ambience.module.UserDB
import ambience.repository.Metadata.{File, Folder}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.Metadata
import com.alvator.arch.{LoggingHelper2, Path}
import monix.eval.Task

object CreateIfNotExists extends LoggingHelper2 {

  final case class Info(path: String)
  val OkResult = ActionResult("info", "", None, close = true)

  def run(user: UserDB.User, info: Info): Task[ActionResult] = {
    ensureExists(user, Path(info.path))
  }

  def ensureExists(user: UserDB.User, path: Path): Task[ActionResult] = {
    Metadata(path) flatMap {
      case Some(_: Folder) => Task.now(OkResult)
      case Some(_: File)   => Task.now(ActionResult("error", s"${ path.toString } is a file", None, close = false))
      case None            => doEnsureExists(user, path)
    }
  }

  def doEnsureExists(user: UserDB.User, path: Path): Task[ActionResult] = {
    if (path.isEmpty) Task(OkResult)
    else {
      doEnsureExists(user, path.parent) flatMap { prev =>
        // Only a result with close set lets the walk go deeper; the file error has close false, so
        // it is passed up unchanged.
        if (prev.close) {
          Metadata(path) flatMap {
            case Some(_: Folder) => Task.now(OkResult)
            case Some(_: File)   => Task.now(ActionResult("error", s"${ path.toString } is a file", None, close = false))
            case None            => AddFolder.run(user, AddFolder.Info(path.parent.toString, path.name))
          }
        } else Task.now(prev)
      }
    }
  }
}
