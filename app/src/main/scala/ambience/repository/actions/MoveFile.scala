/*
 * Moves one file's metadata record into another folder on a user's behalf. The flow runs from the
 * JSON request decoded in apply, to auditRun, to run, which loads the source item, the target
 * folder and any item already at the destination. canMove then checks those, and doRun rewrites
 * the stored path. Every outcome, including a database failure, comes back as an ActionResult
 * instead of a failed Task.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.actions.ActionHelper.{audit, buildAction}
import ambience.repository.Metadata.{File, Folder, Item}
import ambience.repository.PanelExtras.{FolderChooser, FolderChooserSetup}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.{AccessChecker, Metadata}
import com.alvator.arch.{LoggingHelper2, Path}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}

object MoveFile extends LoggingHelper2 {
  final case class Info(path: String, newParent: String)

  /**
   * The chooser starts at the user's own folder and fills the field "newParent", the same name
   * Info decodes.
   */
  def panel(user: User): Panel = {
    val setup = FolderChooserSetup(s"/User/${user.name}").asJson
    Panel(List(Panel.Item(FolderChooser, "newParent", "Target Folder", setup)))
  }

  /**
   * A request that fails to decode is logged and answered with an error, and it is not audited.
   */
  def apply(user: User, json: Json): Task[ActionResult] =
    json.as[Info] match {
      case Right(info) =>
        auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request", None, close = false))
    }

  def auditRun(user: User, info: Info): Task[ActionResult] = {
    for {
      reply <- run(user, info)
    } yield {
      // The audit runs after the move with whatever reply came back, so failed and refused moves
      // are recorded too.
      audit(user, buildAction(reply, info.path, "move-file", Some(info.asJson)))
      reply
    }
  }

  def run(user: User, info: Info): Task[ActionResult] = {
    val oldPath = Path(info.path)
    val newPath = Path(info.newParent)

    for {
      checker <- Task.now(AccessChecker(user))
      oldItem <- Metadata(oldPath)
      newFolder <- Metadata(newPath)
      // The destination keeps the source's name, so this looks up newParent/name only to detect a
      // collision.
      newFile <- Metadata(newPath / oldPath.name)
      canMove <- canMove(checker, oldItem, newFolder, newFile)
      reply <- canMove match {
        case Right(_) => doRun(info)
        case Left(reply) => Task.now(reply)
      }
    } yield reply
  }

  def canMove(checker: AccessChecker, oldItem: Option[Item], newFolder: Option[Item], newFile: Option[Item]): Task[Either[ActionResult, Folder]] =
    // The checks run in order: first an existing target, then that the source is a File, then that
    // the target is a Folder, then write access on the source and then the target. Only the first
    // failing check is reported.
    if (newFile.isDefined)
      Task.now(Left(ActionResult("error", "Target file already exists")))
    else oldItem match {
      case Some(oldFile: File) => newFolder match {
        case Some(newParent: Folder) =>
          for {
            sourceWritable <- checker.canWrite(oldFile.path)
            targetWritable <- checker.canWrite(newParent.path)
          } yield
            if (!sourceWritable) Left(ActionResult("error", "File is not writable"))
            else if (!targetWritable) Left(ActionResult("error", "Target folder is not writable"))
            else Right(newParent)
        case _ =>
          Task.now(Left(ActionResult("error", "Target is not a folder")))
      }
      case _ =>
        Task.now(Left(ActionResult("error", "Path is not a file")))
    }

  def doRun(info: Info): Task[ActionResult] = {
    val oldPath = Path(info.path)
    val newPath = Path(info.newParent) / oldPath.name

    val result: Task[ActionResult] =
      for {
        _     <- Task(log.info(s"Moving ${oldPath.toString} to ${newPath.toString}"))
        reply <- moveFile(oldPath, newPath)
      } yield reply

    // Any failure in logging or the update is turned into a "Database error" reply, so callers
    // always receive an ActionResult.
    result onErrorHandle { ex =>
      log.error(s"Database error: $ex", ex)
      ActionResult("error", "Database error")
    }
  }

  /**
   * Documents without a string "path" field are skipped by flatMap and cannot block a name.
   */
  def getUniqueName(newParent: Path, children: List[Document], name: String): Path = {
      val pathSet: Set[String] = children
          .flatMap(_.get[BsonString]("path"))
          .map(_.getValue)
          .toSet

      newParent / getNewName(pathSet, newParent, name)
  }

  // Appends a copy suffix until the name is not yet taken under newParent.
  protected def getNewName(pathSet: Set[String], newParent: Path, name: String): String =
      // With "a.txt" and "a.txt (Copy)" both taken, the loop sets i to 2 before trying a numbered
      // name and returns "a.txt (Copy 2)". "(Copy 1)" is never produced.
      if (pathSet.contains((newParent / name).toString)) {
          var newname = s"$name (Copy)"
          var i = 1
          while (pathSet.contains((newParent / newname).toString)) {
              i = i + 1
              newname = s"$name (Copy $i)"
          }
          newname
      } else name

  def moveFile(oldPath: Path, newPath: Path): Task[ActionResult] = {
    val update = Updates.set("path", BsonString(newPath.toString))
    // Only the path field of the record that matches the old path changes. A modified count other
    // than 1, for example when no record matches, gives the warning reply.
    Metadata.repository.updateOneT(Filters.eq("path", BsonString(oldPath.toString)), update) map { reply =>
      if (reply.getModifiedCount == 1)
        ActionResult("info", "File moved successfully", Some(oldPath.parent.toString), close = true)
      else
        ActionResult("warn", "File move failed - file no longer available")
    }
  }
}
