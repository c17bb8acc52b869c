/*
 * Renames a file within its own directory, driven by a JSON request. apply decodes the request
 * into Info, and auditRun wraps run so each reply that run produces is audited. run rejects bad
 * names, then looks up metadata for both paths and checks write access through canRename. Only
 * after all of that does doRun rewrite the stored path in the database. Decode failures are logged
 * and answered but never audited.
 */
package ambience.repository.actions

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Path
import monix.eval.Task

import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates.set

import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*

import ambience.module.UserDB.User
import ambience.repository.AccessChecker
import ambience.repository.FileActions.text
import ambience.repository.Metadata
import ambience.repository.Metadata.*
import ambience.repository.RepositoryModel.ActionResult
import ambience.panel.Panel
import ambience.panel.Panel.*

import ActionHelper.*

object RenameFile extends LoggingHelper2:
  final case class Info(path: String, name: String)

  def panel(name: String): Panel =
    Panel (List(Item(Text, "name", "File Name", text(name))))

  def apply(user: User, json: Json): Task[ActionResult]  =
    json.as[Info] match
      case Right(info) =>
        auditRun(user, info)
      case Left(err)   =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request", None, false))

  def auditRun(user: User, info: Info): Task[ActionResult] =
    // The audit happens inside map, so it is skipped if run's Task itself fails, for example in a
    // metadata lookup.
    run(user, info).map { reply => 
      audit(user, buildAction(reply, info.path, "rename-file", Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info): Task[ActionResult] =
    // The slash checks use the raw name, while the empty and dot checks trim it. The untrimmed
    // name is what builds the new path.
    if info.name.contains("/") then
      warnReply("File name cannot contain /")
    else if info.name.contains("\\") then
      warnReply("File name cannot contain \\")
    else if info.name.trim.isEmpty then
      warnReply("File name required")
    else if info.name.trim == "." then
      warnReply("File name '.' not allowed")
    else if info.name.trim == ".." then
      warnReply("File name '..' not allowed")
    else
      val oldPath = Path(info.path)
      // The parent is kept, so the file moves only within its current directory.
      val newPath = oldPath.parent / info.name
      for
        checker <- Task.now(AccessChecker(user))
        oldItem <- Metadata(oldPath)
        newItem <- Metadata(newPath)
        eReply  <- canRename(checker, oldItem, newItem)
        reply   <- eReply match
          case Right(_)    => doRun(user, info)
          case Left(reply) => Task.now(reply)
      yield
        reply

  def canRename(
      checker: AccessChecker,
      oldItem: Option[Metadata.Item],
      newItem: Option[Metadata.Item]
  ): Task[Either[ActionResult, Metadata.File]] =
    // A missing source or a non-File item, such as a directory, gives "not a file". An existing
    // target is refused before write access is checked.
    oldItem match
      case Some(f: Metadata.File) =>
        if newItem.isDefined then
          Task.now(Left(ActionResult("error", "New path already exists")))
        else
          checker.canWrite(f.path).map {
            case true  => Right(f)
            case false => Left(ActionResult("error", "Path is not writable"))
          }
      case _  =>
        Task.now(Left(ActionResult("error", "Path is not a file")))

  def doRun(user: User, info: Info): Task[ActionResult] =
    val oldPath = Path(info.path)
    val newPath = oldPath.parent / info.name
    // The document is matched by its old path string, and at most one document is updated.
    val withId: Bson = Filters.eq("path", BsonString(oldPath.toString))
    val setId: Bson = set("path", BsonString(newPath.toString))
    val result = for
      _ <- Task { log.info(s"Renaming ${oldPath.toString} to ${newPath.toString}") }
      _ <- repository.findOneAndUpdateT(withId, setId)
    yield
      ActionResult("info", "File renamed successfully", Some(newPath.toString), true)
    // Failures in the log or update step become an error reply instead of a failed Task, so
    // auditRun still records them.
    result.onErrorHandle { ex =>
      log.error(s"Database error: $ex", ex)
      ActionResult("error", "Database error")
    }
