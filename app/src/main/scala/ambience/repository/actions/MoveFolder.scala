/*
 * Moves a user's folder and all records beneath it to a new parent folder in the metadata store,
 * and builds the folder-chooser panel used to pick that parent. A request is decoded from JSON,
 * then checked: the target must not be the source or inside it, no item may already sit at the new
 * location, both ends must be folders and the user must be able to write to both. Only after these
 * checks does doRun rewrite the folder's own path record and then every descendant's path. The
 * result is audited and returned as an ActionResult.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.panel.Panel.Item
import ambience.repository.Metadata.Folder
import ambience.repository.PanelExtras.FolderChooserSetup
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.{AccessChecker, Metadata, PanelExtras}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Path
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

object MoveFolder extends LoggingHelper2 {
  /**
   * The chooser is rooted at the user's own "/User/<name>" folder, and its chosen value comes back
   * under the key "newParent", which Info decodes.
   */
  def panel(user: User):Panel = {
    val setup = FolderChooserSetup("/User/"+user.name).asJson
    Panel(List(Item(PanelExtras.FolderChooser, "newParent", "Target Folder", setup)))
  }

  /**
   * Undecodable JSON is logged and answered with an error result without touching the store or the
   * audit.
   */
  def apply(user: User, json: Json):Task[ActionResult] =
    json.as[Info] match {
      case Right(info) => auditRun(user, info)
      case Left(err)   =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request"))
    }

  final case class Info(path: String, newParent: String)

  /**
   * The audit runs for every reply from run, including warnings and refusals, and the reply passes
   * through unchanged.
   */
  def auditRun(user: User, info: Info):Task[ActionResult] =
    run(user, info) map {reply =>
      ActionHelper.audit(user, ActionHelper.buildAction(reply, info.path, "move-folder", Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info):Task[ActionResult] = {
    val oldPath = Path(info.path)
    val newPath = Path(info.newParent)
    // The trailing slash keeps sibling names apart: with source "/User/a", target "/User/a/b" is
    // rejected, but "/User/ab" is allowed.
    if (newPath.toString == oldPath.toString || newPath.toString.startsWith(oldPath.toString + "/"))
      Task.now(ActionResult("warn", "Target folder cannot be a descendent of the source"))
    else {
      // The folder keeps its last name segment, so moving "/User/a/x" under "/User/b" aims at
      // "/User/b/x".
      val newChildPath = newPath / oldPath.name
      for {
        checker   <- Task.now(AccessChecker(user))
        oldItem   <- Metadata(oldPath)
        newFolder <- Metadata(newPath)
        newChild  <- Metadata(newChildPath)
        newParent <- canMove(checker, oldItem, newFolder, newChild)
        result    <- newParent match {
                       case Right(folder) => doRun(info, folder)
                       case Left(reply)   => Task.now(reply)
                     }
      } yield result
    }
  }

  /**
   * Checks run in a fixed order, and the first failure's message is returned. The checks cover an
   * occupied destination, a non-folder source, a non-folder target, then source and target write
   * access. Right carries the target folder for doRun.
   */
  def canMove(checker: AccessChecker,oldItem: Option[Metadata.Item],
             newFolder: Option[Metadata.Item], newChild: Option[Metadata.Item]): Task[Either[ActionResult, Metadata.Folder]] =
    if (newChild.isDefined)
      Task.now(Left(ActionResult("error", "Target folder already exists")))
    else
      oldItem match {
        case Some(oldFolder: Metadata.Folder) =>
          newFolder match {
            case Some(newParent: Metadata.Folder) =>
              checker.canWrite(oldFolder.path) flatMap {
                case true  =>
                  checker.canWrite(newParent.path) map {
                    case true  => Right(newParent)
                    case false => Left(ActionResult("error", "Target folder is not writable"))
                  }
                case false =>
                  Task.now(Left(ActionResult("error", "Source folder is not writable")))
              }
            case _                                =>
              Task.now(Left(ActionResult("error", "Target is not a folder")))
          }
        case _                        =>
          Task.now(Left(ActionResult("error", "Path is not a folder")))
      }

  def doRun(info: Info, newParent: Folder): Task[ActionResult] = {
    val oldPath = Path(info.path)
    val newPath = newParent.path / oldPath.name
    val result = for {
      _     <- Task {log.info(s"Moving $oldPath to $newPath")}
      reply <- moveFolder(oldPath, newPath)
      _     <- Task {log.info(s"Moving children of $oldPath to $newPath")}
      // Descendants are rewritten only when the folder's own move reply has close set, which only
      // the success reply in moveFolder sets to true.
      count <- if (reply.close) moveFolderChildren(oldPath, newPath) else Task.now(0)
      _     <- Task {log.info(s"Move complete ($count children moved)")}
    } yield reply
    // Any store failure in either step becomes a generic error reply. Records already rewritten
    // before the failure stay rewritten.
    result.onErrorHandle {ex =>
      log.error(s"Database error: $ex", ex); ActionResult("error", "Database error")
    }
  }

  def moveFolder(oldPath: Path, newPath: Path):Task[ActionResult] =
    for {
      // Only the first record whose path equals the old path is moved.
      optDoc <- Metadata.repository.findO(Filters.eq("path", BsonString(oldPath.toString))).firstOptionL
      reply  <- optDoc match {
                  case Some(doc) => update(doc, oldPath, newPath) match {
                    case Some(up) => Metadata.repository.updateOneT(filter(doc), up) map {_ =>
                                       ActionResult("info", "Folder moved successfully", Some(newPath.toString), true)}
                    case None     =>
                      log.warn(s"Folder copy failed $oldPath record has no path string")
                      Task.now(ActionResult("warn", "Folder move failed - folder path not available"))
                  }
                  case None      =>
                    log.warn(s"Folder copy failed $oldPath no longer available")
                    Task.now(ActionResult("warn", "Folder move failed - folder no longer available"))
                }
    } yield reply

  /**
   * The count covers only descendants that had a path string and whose update completed, because
   * records without one emit nothing.
   */
  def moveFolderChildren(oldPath: Path, newPath: Path):Task[Long] = {
    val all = Metadata.repository.findO(ActionHelper.descendantsFilter(oldPath)) flatMap {doc =>
      (update(doc, oldPath, newPath) match {
        case Some(up) => Observable.fromTask(Metadata.repository.updateOneT(filter(doc), up))
        case None     => Observable.empty
      }) map {_ => ()}
    }
    all.countL
  }

  /**
   * Updates target the exact record by its _id, so a path changed in between does not redirect the
   * write.
   */
  def filter(doc: Document):Bson = Filters.eq("_id", doc[BsonValue]("_id"))

  // Rebases the record's path from oldBase onto newBase
  def update(doc: Document, oldBase: Path, newBase: Path):Option[Bson] =
    // Records without a string path yield None and are left unchanged. For example, with old base
    // "/User/a/x", the path "/User/a/x/y" leaves "/y", which is appended to the new base.
    doc.get[BsonString]("path") map {oldPath =>
      val newPath = newBase / oldPath.getValue.stripPrefix(oldBase.toString)
      log.info(s"Moving ${oldPath.getValue} to ${newPath.toString}")
      Updates.set("path", BsonString(newPath.toString))
    }
}
