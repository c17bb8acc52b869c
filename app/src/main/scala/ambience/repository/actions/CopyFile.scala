/*
 * Copies a file's metadata record into another folder. apply decodes the JSON request into Info,
 * and auditRun wraps run with an audit entry. run loads both items and asks canCopy, which
 * requires the source to be a file and the target to be a writable folder. Only then does doRun
 * list the target's children, pick a name unused there through getUniqueName, and have copyFile
 * insert a duplicate of the source document under the new path.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.PanelExtras.{FolderChooser, FolderChooserSetup}
import ambience.repository.RepositoryModel.ActionResult
import ambience.repository.actions.ActionHelper.*
import ambience.repository.{AccessChecker, Metadata}
import com.alvator.arch.{LoggingHelper2, Path}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object CopyFile extends LoggingHelper2:

  final case class Info(path: String, newParent: String)

  def panel(path: Path): Panel =
    // The chooser starts at the parent of the given path, and its "newParent" field supplies
    // Info.newParent.
    val setup = FolderChooserSetup(path.parent.toString)
    Panel.apply(
      List(Panel.Item.apply(FolderChooser, "newParent", "Target Folder", setup.asJson))
    )

  def apply(user: User, json: Json): Task[ActionResult] =
    json.as[Info] match
      case Right(info) => auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        // A request that fails to decode yields an error reply with close = false, not a failed
        // Task.
        Task.now(ActionResult("error", "Invalid request", close = false))

  def auditRun(user: User, info: Info): Task[ActionResult] =
    run(user, info).map { reply =>
      // Every reply from run is audited, error replies from canCopy included, with the request
      // attached as JSON; if run's Task fails, nothing is audited.
      audit(user, buildAction(reply, info.path, "copy-file", Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info): Task[ActionResult] =
    val oldPath = Path(info.path)
    val newPath = Path(info.newParent)
    for
      checker                 <- Task.now(AccessChecker(user))
      oldItem                 <- Metadata(oldPath)
      newFolder               <- Metadata(newPath)
      eReply                  <- canCopy(checker, oldItem, newFolder)
      // Left passes canCopy's error reply straight through; Right hands the verified target folder
      // to doRun.
      reply: ActionResult     <- eReply match
                                   case Right(newParent) => doRun(info, newParent)
                                   case Left(reply)      => Task.now(reply)
    yield reply

  def canCopy(checker: AccessChecker, oldItem: Option[Metadata.Item],
              newFolder: Option[Metadata.Item]): Task[Either[ActionResult, Metadata.Folder]] =
    oldItem match
      case Some(_: Metadata.File) =>
        newFolder match
          case Some(newParent: Metadata.Folder) => checker.canWrite(newParent.path).map{ ok =>
              if ok then Right(newParent)
              else Left(ActionResult("error", "Target folder is not writable"))
            }
          case _ => Task.now(Left(ActionResult("error", "Target is not a folder")))
      // A missing source or a folder source both land here.
      case _ => Task.now(Left(ActionResult("error", "Path is not a file")))

  def doRun(info: Info, newParent: Metadata.Folder): Task[ActionResult] =
    val oldPath     = Path.apply(info.path)
    val childFilter = ActionHelper.childFilter(Path.apply(info.newParent))
    val result =
      for
        // The target's children are fetched first so the chosen name can avoid every path already
        // present there.
        children: List[Document] <- Metadata.repository.findO(childFilter).toListL
        newPath: Path            <- Task(getUniqueName(Path(info.newParent), children, oldPath.name))
        _                        <- Task(log.info(s"Copying ${oldPath.toString} to ${newPath.toString}"))
        reply: ActionResult      <- copyFile(oldPath, newPath, newParent)
      yield reply

    // Failures in the lookup, the naming or the insert become a "Database error" reply instead of
    // a failed Task.
    result.onErrorHandle { ex =>
      log.error(s"Database error: $ex", ex)
      ActionResult("error", "Database error")
    }

  def getUniqueName(newParent: Path, children: List[Document], name: String): Path =
    // Documents without a string "path" field are skipped.
    val pathSet = children.flatMap(_.get[BsonString]("path")).map(_.getValue).toSet
    newParent / getNewName(pathSet, newParent, name)

  // Appends " (Copy)", then " (Copy n)", until the name is free under newParent
  protected def getNewName(pathSet: Set[String], newParent: Path, name: String): String =
    var workingName = name
    // Example: with "a.txt" and "a.txt (Copy)" taken, i is raised to 2 before it is used, so the
    // result is "a.txt (Copy 2)" and "(Copy 1)" never occurs.
    if pathSet.contains((newParent / workingName).toString) then
      var newname = s"$workingName (Copy)"
      var i       = 1
      while pathSet.contains((newParent / newname).toString) do
        i += 1
        newname = s"$workingName (Copy $i)"
      workingName = newname
    workingName

  def copyFile(oldPath: Path, newPath: Path, newParent: Metadata.Folder): Task[ActionResult] =
    for
      // The source is read again by exact path; if it has gone since canCopy, the reply is a
      // warning, not an error.
      optDoc <- Metadata.repository.findO(Filters.eq("path", BsonString(oldPath.toString))).firstOptionL
      reply <- optDoc match
                 case Some(doc) =>
                   Metadata.repository
                     .insertOneT(update(doc, newPath, newParent))
                     .map(_ => ActionResult("info", "File copied successfully", close = true))
                 case _ =>
                   Task.now(ActionResult("warn", "File copy failed - file no longer available"))
    yield reply

  def update(doc: Document, newPath: Path, newParent: Metadata.Folder): Document =
    // Dropping _id lets the database assign a new one, so the insert cannot clash with the
    // original; all other fields are copied unchanged.
    doc.updated("path" -> BsonString(newPath.toString)) - ("_id")
