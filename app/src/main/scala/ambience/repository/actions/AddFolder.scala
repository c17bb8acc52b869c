/*
 * Creates a new folder under an existing repository folder from a JSON request. The request
 * decodes to a base path and a folder name, and the name is checked first. Then the metadata for
 * the base and for the new child path are loaded, and write access to the base is verified. Only
 * after that is a folder document with an empty ACL inserted. Decoded requests go through
 * auditRun, which records whatever reply comes back against the base path.
 */
package ambience.repository.actions

import ambience.panel.Panel
import ambience.module.UserDB.User
import ambience.repository.Metadata.{ACL, Folder}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.{AccessChecker, FolderActions, Metadata}
import com.alvator.arch.{LoggingHelper2, Path, Tags}
import io.circe.Json
import io.circe.syntax.EncoderOps
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object AddFolder extends LoggingHelper2 {
  import io.circe.generic.auto._

  final case class Info(path: String, name: String)

  /**
   * A body that does not decode to Info is logged and answered with an error that leaves the panel
   * open, and it is not audited.
   */
  def apply(user: User, json: Json): Task[ActionResult] = json.as[Info] match {
    case Right(info) => auditRun(user, info)
    case Left(err) =>
      log.warn(s"Can't process ${json.noSpaces}: $err")
      Task.now(ActionResult("error", "Invalid request", close = false))
  }

  def auditRun(user: User, info: Info): Task[ActionResult] =
    run(user, info).map { reply =>
      ActionHelper.audit(user, ActionHelper.buildAction(reply, info.path, "add-folder", Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info): Task[ActionResult] =
    FolderWarnings.validName(info.name) match {
      // A Some from validName is returned as the reply, and no metadata is loaded.
      case Some(reply) => Task(reply)
      case None =>
        val basePath  = Path(info.path)
        val newPath   = basePath / info.name
        val checkTask = Task.now(AccessChecker(user))

        for {
          checker   <- checkTask
          baseItem  <- Metadata(basePath)
          childItem <- Metadata(newPath)
          reply <- canAdd(checker, baseItem, childItem) flatMap {
            // The Folder that canAdd returns is ignored; doRun rebuilds the new path from info.
            case Right(f) => doRun(info)
            case Left(r)  => Task.now(r)
          }
        } yield reply
    }

  def canAdd(
      checker: AccessChecker,
      baseItem: Option[Metadata.Item],
      childItem: Option[Metadata.Item]
  ): Task[Either[ActionResult, Folder]] =
    // The checks run in order: the base must be a Folder, the child path must not exist yet, and
    // only then is write access to the base checked.
    baseItem match {
      case Some(f: Folder) =>
        if (childItem.isDefined)
          Task.now(Left(ActionResult("error", "New path already exists")))
        else
          checker.canWrite(f.path).map {
            case true  => Right(f)
            case false => Left(ActionResult("error", "Path is not writable"))
          }
      case _ =>
        Task.now(Left(ActionResult("error", "Path is not a folder")))
    }

  def doRun(info: Info): Task[ActionResult] = {
    val basePath = Path(info.path)
    val newPath  = basePath / info.name
    doRun(newPath)
      .map { _ =>
        ActionResult("info", "Folder added successfully", Some(newPath.toString), close = true)
      }
      .onErrorHandle { ex =>
        log.error(s"Database error: $ex", ex)
        ActionResult("error", "Database error")
      }
  }

  def doRun(newPath: Path): Task[Folder] = {
    // The returned Folder mirrors this document, with ACL(Nil) and empty tags, instead of reading
    // the stored record back.
    val newFolder = Document("path" -> BsonString(newPath.toString), "type" -> BsonString("folder"), "acl" -> BsonArray.fromIterable(Nil))
    Metadata.repository
      .insertOneT(newFolder)
      .map(_ => Folder(newPath, ACL(Nil), Tags.empty))
  }

  def buildArray(set: Set[String]): BsonArray = BsonArray.fromIterable(set.map(BsonString.apply))

  lazy val panel = Panel(List(Panel.Item(Panel.Text, "name", "Folder Name", FolderActions.text(""))))
}
