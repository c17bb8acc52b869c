/*
 * Deletes chosen entries, and everything beneath them, from one repository folder in a single
 * request. A JSON body is decoded into Info, and the user's write access to the parent folder is
 * checked. The metadata documents under that folder are then fetched, narrowed to the named
 * entries and their descendants, and split into files and folders. Files go one at a time through
 * DeleteFile.doRun, then folder records are removed, and the reply reports both counts.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel.Item
import ambience.panel.Panel
import ambience.repository.Metadata.{Folder, Item => MItem}
import ambience.repository.PanelExtras.{MultiFileDelete, MultiFileDeleteSetup}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository._
import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.mongodb.FindOptions
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections}

object DeleteMultiFiles extends LoggingHelper2 {
  import ActionHelper._

  /**
   * path is the parent folder; each name is relative to it and is joined to it with "/".
   */
  final case class Info(path: String, names: List[String])

  def panel(path: Path): Panel = {
    val setup = MultiFileDeleteSetup(path.toString)
    Panel(List(Item(MultiFileDelete, "names", "", setup.asJson)))
  }

  /**
   * Undecodable JSON gets an error reply without running or auditing anything.
   */
  def apply(user: User, json: Json): Task[ActionResult] = json.as[Info] match {
    case Right(info) =>
      auditRun(user, info)
    case Left(err) =>
      log.warn(s"Can't process ${json.noSpaces}: $err")
      Task.now(ActionResult("error", s"Invalid request", None, false))
  }

  def auditRun(user: User, info: Info): Task[ActionResult] =
    for {
      reply <- run(user, info)
      // The audit record is built from whatever run replied, so refusals are recorded as well as
      // deletions.
      _     =  audit(user, buildAction(reply, info.path, "delete-multi-files", Some(info.asJson)))
    } yield reply

  def run(user: User, info: Info): Task[ActionResult] = {
    val path = Path(info.path)
    for {
      checker <- Task.now(AccessChecker(user))
      item    <- Metadata(path)
      // A Left already holds the finished error reply, so doRun is skipped.
      reply   <- canDelete(checker, item)
      reply   <- reply match {
        case Right(_)    => doRun(user, info)
        case Left(reply) => Task.now(reply)
      }
    } yield reply
  }

  def canDelete(
    checker: AccessChecker,
    item:    Option[MItem]
  ): Task[Either[ActionResult, Folder]] = item match {
    // Only a Folder the user can write to passes; a missing path or any other item kind gives
    // "Path is not a folder".
    case Some(f: Folder) =>
      for (ok <- checker.canWrite(f.path))
      yield
        if (ok) Right(f)
        else Left(ActionResult("error", "Path is not deletable"))

    case _ => Task.now(Left(ActionResult("error", "Path is not a folder")))
  }

  def doRun(user: User, info: Info): Task[ActionResult] = {
    val options    = FindOptions(Some(Projections.include("path", "type")))
    val withPrefix = thisOrDescendantsFilter(Path(info.path))

    for {
      // Only path and type are projected, because those are the only fields read later.
      all       <- Metadata.repository.findO(withPrefix, options).toListL
      forDelete <- Task(selectForDelete(all, info))
      pair      <- Task(forDelete.partition(isFile))
      // Files are removed before folders.
      _         <- deleteFiles(user, getPaths(pair._1))
      _         <- deleteFolders(getPaths(pair._2))
    }
    yield ActionResult("info", s"Deleted ${countItems(pair._1.size, "file")} and ${countItems(pair._2.size, "folder")}", None, true)
  }

  // Keeps the named entries themselves and everything beneath them
  def selectForDelete(all: List[Document], info: Info): List[Document] = {
    // Example: path "/a" and names ["b"] match "/a/b" and "/a/b/c" (via "/a/b/"), but not "/a/bc";
    // empty names select nothing.
    val fullNames      = info.names.map(info.path + "/" + _).toSet
    val fullNamesSlash = fullNames.map(_ + "/")
    def included(name: String): Boolean = fullNames.contains(name) || fullNamesSlash.exists(name.startsWith)

    all.filter { doc =>
      // A document without a string path is never selected.
      doc.get[BsonString]("path").map(_.getValue) match {
        case Some(path) => included(path)
        case None       => false
      }
    }
  }

  def deleteFiles(user: User, files: List[String]): Task[Unit] = files match {
    case Nil => Task.unit
    case head :: tail =>
      // Deletions run strictly in sequence, so a failed Task stops the remaining ones.
      DeleteFile.doRun(user, DeleteFile.Info(head)).flatMap(_ => deleteFiles(user, tail))
  }

  def deleteFolders(folders: List[String]): Task[Unit] = folders match {
    case Nil => Task.unit
    case folder :: tail =>
      deleteFolder(folder).flatMap(_ => deleteFolders(tail))
  }

  def deleteFolder(folder: String): Task[Unit] =
    for {
      _   <- Task(log.info(s"Deleting $folder"))
      // Removes the one metadata record whose path matches exactly; the delete result is not
      // inspected.
      res <- Metadata.repository.deleteOneT(Filters.eq("path", BsonString(folder)))
    }
    yield ()

  /**
   * Any type other than "file", including a missing type, counts as a folder.
   */
  def isFile(doc: Document): Boolean =
    doc.get[BsonString]("type").map(_.getValue).contains("file")

  def getPaths(docs: List[Document]): List[String] =
    docs.flatMap(getPath)

  def getPath(doc: Document): Option[String] =
    doc.get[BsonString]("path").map(_.getValue)

  /**
   * Example: (1, "file") gives "1 file"; (0, "folder") gives "0 folders".
   */
  def countItems(count: Int, item: String): String =
    if (count == 1) s"1 $item"
    else s"$count ${item}s"
}
