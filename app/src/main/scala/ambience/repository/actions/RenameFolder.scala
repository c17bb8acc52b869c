/*
 * Renames a repository folder from a JSON request holding its path and new name. apply decodes the
 * request and hands it to auditRun, which runs the rename and then audits whatever reply comes
 * back. run checks the new name, then canRename requires that the old path is a folder, that
 * nothing exists at the new sibling path and that the user may write there. Only then does doRun
 * rewrite the folder's own path and call updateAllDescendants to move every item below it.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.Metadata.{repository, Folder, Item}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions.ActionHelper.{audit, buildAction, descendantsFilter}
import ambience.repository.FolderActions.text
import ambience.repository.{AccessChecker, Metadata}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Path
import com.alvator.mongodb.FindOptions
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.DecodingFailure
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Projections, Updates}
import Panel._

object RenameFolder extends LoggingHelper2 {
  final case class Info(path: String, name: String)

  /**
   * Builds a form with one text field, "name", prefilled with the given name.
   */
  def panel(name: String): Panel = Panel(List(
    Panel.Item(Text, "name", "Folder Name", setup = text(name))
  ))

  def apply(user: User, json: Json): Task[ActionResult] = json.as[Info] match {
    case Right(info) =>
      auditRun(user, info)

    // A request that fails to decode gets an error reply and is neither run nor audited.
    case Left(err: DecodingFailure) =>
      log.warn(s"Can't process ${json.noSpaces}: $err")
      Task.now(ActionResult("error", "Invalid request", None, false))
  }

  def auditRun(user: User, info: Info): Task[ActionResult] = for {
    reply <- run(user, info)
    // Audits every reply from run, errors included, using the old path and the request as JSON.
    _     =  audit(user, buildAction(reply, info.path, "rename-folder", Some(info.asJson)))
  } yield reply

  def run(user: User, info: Info): Task[ActionResult] = FolderWarnings.validName(info.name) match {
    // A reply from validName means the name was rejected, and it is returned before any lookup.
    case Some(reply) => Task(reply)
    case None        =>
      val oldPath = Path(info.path)
      // The new path is a sibling of the old one, so "/a/b" with name "c" gives "/a/c".
      val newPath = oldPath.parent / info.name

      for {
        checker <- Task.now(AccessChecker(user))
        oldItem <- Metadata(oldPath)
        newItem <- Metadata(newPath)

        res     <- canRename(checker, oldItem, newItem)
        reply   <- res match {
          case Right(_)    => doRun(user, info)
          case Left(reply) => Task.now(reply)
        }
      } yield reply
  }

  def canRename(checker: AccessChecker, oldItem: Option[Item], newItem: Option[Item])
    : Task[Either[ActionResult, Folder]] = oldItem match {

    case Some(f: Folder) =>
      // Any existing item at the target blocks the rename, not only a folder.
      if (newItem.isDefined)
        Task.now(Left(ActionResult("error", "New path already exists")))
      else
        for {
          canWrite <- checker.canWrite(f.path)
          res      =  if (canWrite) Right(f)
                      else          Left(ActionResult("error", "Path is not writable"))
        } yield res
    case _               =>
      Task.now(Left(ActionResult("error", "Path is not a folder")))
  }

  def doRun(user: User, info: Info): Task[ActionResult] = {
    val oldPath = Path(info.path)
    val newPath = oldPath.parent / info.name

    val withId: Bson = Filters.eq("path", BsonString(oldPath.toString))
    val setId : Bson = Updates.set("path", BsonString(newPath.toString))

    val result: Task[ActionResult] = for {
      _     <- Task(log.info(s"Renaming $oldPath to $newPath"))
      // The folder's own document moves first and its descendants after it; a failure in either
      // step becomes the "Database error" reply.
      _     <- repository.findOneAndUpdateT(withId, setId)
      _     <- updateAllDescendants(oldPath.toString, newPath.toString)
    } yield ActionResult("info", "Folder renamed successfully", Some(newPath.toString), true)

    result.onErrorHandle { ex =>
      log.error(s"Database error: $ex", ex)
      ActionResult("error", "Database error")
    }
  }

  // Replaces the old path prefix with the new one on every item below the renamed folder
  def updateAllDescendants(oldPath: String, newPath: String): Task[Unit] = {
    // Fetches only the path field, because that is all the rewrite needs.
    val options      = FindOptions(Some(Projections.include("path")))
    val withPrefix   = descendantsFilter(Path(oldPath))

    repository.findO(withPrefix, options).flatMap { doc =>
      doc.get[BsonString]("path") match {
        case Some(s) =>
          val withPath: Bson = Filters.eq("path", s)

          val oldId  = s.getValue
          // Swaps the prefix, so with old "/a/b" and new "/a/c" the path "/a/b/x/y" becomes
          // "/a/c/x/y".
          val newId  = BsonString(newPath + oldId.stripPrefix(oldPath))
          log.info(s"Renaming $s -> $newId")
          // Each descendant gets its own update, and completedL waits for all of them while
          // discarding what they emit.
          Observable.fromIterator(
            repository.findOneAndUpdateT(withPath, Updates.set("path", newId)).map(_.iterator)
          )

        case None    =>
          // Documents without a string path are skipped.
          Observable.empty
      }
    }.completedL
  }
}
