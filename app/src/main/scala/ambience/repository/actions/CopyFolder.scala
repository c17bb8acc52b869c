/*
 * Copies a repository folder and every descendant document under a chosen target folder. A JSON
 * request is decoded into Info, and run rejects targets that are the source itself or inside it.
 * canCopy then requires both paths to resolve to folders and the target to be writable. doRun
 * picks a free name in the target, inserts the folder document and then its descendants with
 * rewritten paths, and auditRun records the final reply.
 */
package ambience
package repository
package actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import RepositoryModel.ActionResult
import Metadata.*

import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import com.alvator.arch.{LoggingHelper2, Path}
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import PanelExtras.*

object CopyFolder extends LoggingHelper2:

  final case class Info(path: String, newParent: String)

  /**
   * Builds a one-field form whose folder chooser fills "newParent" and starts browsing at the
   * source's parent folder.
   */
  def panel(path: Path): Panel =
    Panel(
      List(
        Panel.Item(
          PanelExtras.FolderChooser,
          "newParent",
          "Target Folder",
          FolderChooserSetup(path.parent.toString).asJson
        )
      )
    )

  /**
   * A body that does not decode to Info gets an error reply with close = false, so the panel stays
   * open and nothing is audited.
   */
  def apply(user: User, json: Json): Task[ActionResult] =
    json.as[Info] match
      case Right(info) =>
        auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request", close = false))

  /**
   * The audit entry is written only after run yields a reply, and that reply is passed through
   * unchanged.
   */
  def auditRun(user: User, info: Info): Task[ActionResult] =
    run(user, info) map { reply =>
      ActionHelper.audit(user, ActionHelper.buildAction(reply, info.path, "copy-folder", Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info): Task[ActionResult] =
    val oldPath = Path(info.path)
    val newParentPath = Path(info.newParent)
    if newParentPath == oldPath then Task.now(ActionResult("warn", "Target folder cannot be the same as the source"))
    else if newParentPath.toString.startsWith(s"$oldPath/") then
      Task.now(ActionResult("warn", "Target folder cannot be a descendent of the source"))
    else
      for
        checker <- Task.now(AccessChecker(user))
        oldItem <- Metadata(oldPath)
        newParentFolder <- Metadata(newParentPath)
        reply <- canCopy(checker, oldItem, newParentFolder) flatMap {
          case Right(newParent) =>
            doRun(info, newParent)
          case Left(reply) =>
            Task.now(reply)
        }
      yield reply

  /**
   * Left holds a finished reply to return as-is. Right holds the target folder, which is passed on
   * to doRun.
   */
  def canCopy(checker: AccessChecker, oldItem: Option[Item], newParentFolder: Option[Item]): Task[Either[ActionResult, Folder]] =
    oldItem match
      case Some(folder: Folder) =>
        newParentFolder match
          case Some(newParent: Folder) =>
            checker.canWrite(newParent.path) map {
              case true =>
                Right(newParent)
              case _ =>
                Left(ActionResult("error", "Target folder is not writable"))
            }
          case _ =>
            Task.now(Left(ActionResult("error", "Target is not a folder")))
      case _ =>
        Task.now(Left(ActionResult("error", "Path is not a folder")))

  def doRun(info: Info, newParent: Folder): Task[ActionResult] =
    val oldPath = Path(info.path)

    val result = for
      // Lists the target's current children so the copied folder's name can avoid clashing with an
      // existing path.
      children <- repository.findO(ActionHelper.childFilter(Path(info.newParent))).toListL
      newPath <- Task(getUniqueName(Path(info.newParent), children, oldPath.name))
      _ <- Task(log.info(s"Copying $oldPath to $newPath"))
      reply <- copyFolder(oldPath, newPath, newParent)
      _ <- Task(log.info(s"Copying children of $oldPath to $newPath"))
      // copyFolder sets close only after a successful insert, so descendants are copied only when
      // the top folder was copied.
      count <- if (reply.close) copyFolderChildren(oldPath, newPath, newParent) else Task.now(0)
      _ <- Task(log.info(s"Copy complete ($count children copied)"))
    yield reply

    // Any failure in the chain becomes a generic "Database error" reply instead of a failed Task.
    result.onErrorHandle { ex =>
      log.error(s"Database error: $ex", ex)
      ActionResult("error", "Database error")
    }

  def getUniqueName(newParent: Path, children: List[Document], name: String): Path =
    val pathSet = children.flatMap(_.get[BsonString]("path")).map(_.getValue).toSet
    val newName = getNewName(pathSet, newParent, name)
    newParent / newName

  // Appends " (Copy)", then " (Copy 2)", " (Copy 3)"... until the path is not taken
  protected def getNewName(pathSet: Set[String], newParent: Path, name: String): String =
    if (!pathSet.contains((newParent / name).toString)) name
    else
      var newname = s"$name (Copy)"
      var i = 1
      // i starts at 1, so the first numbered name is "(Copy 2)". For example, if "Docs" and "Docs
      // (Copy)" are taken, the result is "Docs (Copy 2)".
      while (pathSet.contains((newParent / newname).toString)) {
        i = i + 1
        newname = s"$name (Copy $i)"
      }
      newname

  def copyFolder(oldPath: Path, newPath: Path, newParent: Folder): Task[ActionResult] =
    for
      docOpt <- repository.findO(Filters.eq("path", BsonString(oldPath.toString))).firstOptionL
      reply <- docOpt match
        case Some(doc) =>
          repository.insertOneT(update(doc, oldPath, newPath, newParent)) map { _ =>
            ActionResult("info", "Folder copied successfully", close = true)
          }
        case None =>
          log.warn(s"Folder copy failed $oldPath no longer available")
          Task.now(ActionResult("warn", "Folder copy failed - folder no longer available"))
    yield reply

  def copyFolderChildren(oldPath: Path, newPath: Path, newParent: Folder): Task[Long] =
    val all = for
      // Descendants are streamed and inserted one at a time, and countL counts the inserts. A
      // failed insert ends the stream with an error.
      doc <- repository.findO(ActionHelper.descendantsFilter(oldPath))
      _ <- monix.reactive.Observable.fromTask(repository.insertOneT(update(doc, oldPath, newPath, newParent)))
    yield ()
    all.countL

  def update(doc: Document, oldBase: Path, newBase: Path, newParent: Folder): Document =
    val reply = doc.get[BsonString]("path").map { oldPath =>
      // Removes the old base from the front of the path and appends the remainder to the new base.
      // For example, /a/b/x with old base /a/b leaves /x, which goes under the new base.
      val newPath = newBase / oldPath.getValue.stripPrefix(oldBase.toString)
      log.info(s"Copying ${oldPath.getValue} to $newPath")
      doc.updated("path" -> BsonString(newPath.toString))
    } getOrElse doc
    // Dropping _id lets the database assign a fresh one, so the copy does not collide with the
    // original. A document without a path is inserted with only its _id removed.
    reply - "_id"

end CopyFolder
