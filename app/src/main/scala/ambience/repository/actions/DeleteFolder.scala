/*
 * Deletes a folder and everything beneath it in the metadata repository, driven by a JSON request.
 * apply decodes the request into Info and hands it to auditRun, which wraps run. run looks the
 * path up and calls doRun only when the item is a Folder the user can write. doRun fetches the
 * folder and its descendants, deletes files through DeleteFile.doRun and then removes the
 * remaining folder records. panel and getDeleteWarning build the confirmation shown before any
 * deletion.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras
import ambience.repository.PanelExtras.DeleteWarning
import ambience.repository.{AccessChecker, Metadata}
import ambience.repository.Metadata.{Folder, Item}
import ambience.repository.RepositoryModel.ActionResult
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Path
import com.alvator.mongodb.FindOptions
import io.circe.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections.include

object DeleteFolder extends LoggingHelper2 {

  final case class Info(path: String)

  def panel(path: Path): Panel = {
    val setup = PanelExtras.DeleteWarningSetup(path.toString)
    // The panel holds a single DeleteWarning item whose setup carries only the path string.
    Panel(List(Panel.Item(DeleteWarning, "", "", setup.asJson)))
  }

  def apply(user: User, json: Json): Task[ActionResult] = {
    val either: Either[Error, Info] = json.as[Info]
    either match {
      case Right(info) => auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        // close = false leaves the dialog open, and because auditRun is skipped, no audit entry is
        // written for undecodable input.
        Task.now(ActionResult("error", "Invalid request", close = false))
    }
  }

  def auditRun(user: User, info: Info): Task[ActionResult] = {
    // The audit runs for every reply run produces, including access refusals; if the task itself
    // fails, map is skipped and nothing is audited.
    run(user, info).map { reply =>
      ActionHelper.audit(
        user,
        ActionHelper.buildAction(reply, info.path, "delete-folder", Some(info.asJson)))
      reply
    }
  }

  def getDeleteWarning(path: Path): Task[String] = {
    val options = FindOptions(Some(include("path", "type")))
    for {
      all <- Metadata.repository.findO(ActionHelper.descendantsFilter(path), options).toListL
      // Documents whose type is "file" go left and all others are counted as folders, so 3 files
      // and 1 subfolder read "3 files and 2 folders".
      pair <- Task(all.partition(isFile))
    } yield {
      // the folder itself is not matched by the descendants filter, hence + 1
      val msg1 =
        s"<p>This action will delete ${countItems(pair._1.size, "file")} and ${countItems(
          pair._2.size + 1,
          "folder")}</p>"
      val msg2 = s"<p>Are you sure?</p>"
      msg1 + msg2
    }
  }

  def run(user: User, info: Info): Task[ActionResult] = {
    val path = Path(info.path)
    for {
      checker <- Task.now(AccessChecker(user))
      item <- Metadata(path)
      eReply <- canDelete(checker, item)
      reply <- eReply match {
        case Right(_)    => doRun(user, info)
        case Left(reply) => Task.now(reply)
      }
    } yield reply
  }

  def canDelete(checker: AccessChecker, item: Option[Item]): Task[Either[ActionResult, Folder]] = {
    item match {
      case Some(f: Folder) =>
        checker.canWrite(f.path).map { ok =>
          if (ok) Right(f)
          else Left(ActionResult("error", "Path is not deletable"))
        }
      // A missing item and any non-folder item both end here, so the user sees "Path is not a
      // folder" in either case.
      case _ => Task.now(Left(ActionResult("error", "Path is not a folder")))
    }
  }

  def doRun(user: User, info: Info): Task[ActionResult] = {
    val options = FindOptions(Some(include("path", "type")))
    for {
      // Unlike the warning query, this filter includes the folder itself, so pair._2 already
      // counts it.
      all <- Metadata.repository.findO(ActionHelper.thisOrDescendantsFilter(Path(info.path)), options).toListL
      pair <- Task(all.partition(isFile))
      // Files are removed before folder records, each one through the single-file action.
      _ <- deleteFiles(user, getPaths(pair._1))
      _ <- deleteFolders(getPaths(pair._2))
    } yield {
      val msg =
        s"Deleted ${countItems(pair._1.size, "file")} and ${countItems(pair._2.size, "folder")}"
      // The reply points the client at the parent, since the deleted path no longer exists.
      ActionResult("info", msg, Some(Path(info.path).parent.toString), close = true)
    }
  }

  def deleteFiles(user: User, files: List[String]): Task[Unit] = {
    files match {
      case Nil => Task.unit
      case head :: tail =>
        for {
          _ <- DeleteFile.doRun(user, DeleteFile.Info(head))
          // Each deletion finishes before the next begins, and a failure stops the chain, leaving
          // later entries in place.
          _ <- deleteFiles(user, tail)
        } yield ()
    }
  }

  def deleteFolders(folders: List[String]): Task[Unit] = {
    folders match {
      case Nil => Task.unit
      case head :: tail =>
        for {
          _ <- deleteFolder(head)
          _ <- deleteFolders(tail)
        } yield ()
    }
  }

  def deleteFolder(folder: String): Task[Unit] = {
    for {
      _ <- Task(log.info(s"Deleting $folder"))
      _ <- Metadata.repository.deleteOneT(Filters.eq("path", BsonString(folder)))
    } yield ()
  }

  /**
   * A document with no string type counts as a folder.
   */
  def isFile(doc: Document): Boolean = doc.get[BsonString]("type").map(_.getValue).contains("file")

  /**
   * Documents without a string path are dropped, so they are never deleted.
   */
  def getPaths(docs: List[Document]): List[String] = docs.flatMap(getPath)

  def getPath(doc: Document): Option[String] = {
    doc.get[BsonString]("path").map(_.getValue)
  }

  def countItems(count: Int, item: String): String = {
    // A count of 1 gives "1 file", while 0 gives "0 files".
    if (count == 1) s"1 $item" else s"$count ${item}s"
  }
}
