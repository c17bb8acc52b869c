/*
 * Helpers shared by repository actions. They record audit entries, log an ActionResult at the
 * level its alertType names, build MongoDB regex filters over the stored "path" field, and read or
 * write folder ACLs. Failures inside a Task are raised as ActionException, which wraps the
 * ActionResult so a caller can recover it. ensureFolderExists walks up through parent paths and
 * creates each missing folder through AddFolder, starting from the topmost one. ACLs are read from
 * the first entry of Metadata.fromRoot that has rules.
 */
package ambience
package repository
package actions

import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage, Component}
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import io.circe._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDocument, BsonString}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Updates}

import ambience.framework.UserRoleInfo2
import ambience.module.UserDB
import ambience.repository.Metadata.{File, Folder}
import ambience.repository.PanelExtras._
import ambience.repository.RepositoryModel.ActionResult

object ActionHelper {

  /**
   * The wrapped result travels with the exception, and its message becomes the exception message.
   */
  class ActionException(val result: ActionResult) extends RuntimeException(result.message)

  type Progress[T] = Either[ActionResult, T]

  /**
   * Lazy, so the appender is looked up in Elixir at the first audit rather than when the object
   * starts.
   */
  lazy val auditAppender: AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  lazy val auditComponent = Component("repository", "action")

  def buildAction(result: ActionResult, obj: String, verb: String, onOk: Option[Json]): Action = {
    // Only "info" counts as success. On failure, info is always present: onOk, or an empty object,
    // merged with a "response" key. With no onOk and message "denied", info is
    // {"response":"denied"}.
    val success = result.alertType == "info"
    val info =
      if (success) onOk.map(_.noSpaces)
      else Some(onOk.getOrElse(Json.obj()).deepMerge(Json.obj("response" -> Json.fromString(result.message))).noSpaces)
    Action(success, obj, verb, info)
  }

  def audit(user: UserDB.User, action: AuditAPI.Action): Unit = {
    val msg = AuditMessage(user.name, auditComponent, action)
    auditAppender.append(msg)
  }

  def warnReply(msg: String): Task[ActionResult] =
    Task.now(ActionResult("warn", msg))

  def childFilter(path: Path): Bson =
    // The empty path stands for the root, so the filter matches single-segment paths: "/a" matches
    // but "/a/b" does not.
    if (path.isEmpty) Filters.regex("path", "^/[^/]+$".replace("/", "\\/"))
    else Filters.regex("path", "^" + Escape.regex(path.toString) + "\\/[^\\/]+$")

  def thisOrDescendantsFilter(path: Path): Bson =
    Filters.or(Filters.eq("path", path.toString()), descendantsFilter(path))

  def descendantsFilter(path: Path): Bson =
    // The slash is required after the path, so for "/a" the filter matches "/a/x" but not "/ab".
    Filters.regex("path", "^" + Escape.regex(path.toString) + "\\/.*")

  def buildArray(set: Set[String]): BsonArray =
    BsonArray.fromIterable(set.map(BsonString(_)))

  def logResult(logger: LoggingHelper2, result: ActionResult): Unit =
    result.alertType match {
      case "info"  => logger.log.info(result.message)
      case "warn"  => logger.log.warn(result.message)
      case "error" => logger.log.error(result.message)
      // Any other alertType is still logged, at error level, with the unknown type prefixed.
      case x       => logger.log.error(s"Unknown alertType: $x: ${result.message}")
    }

  def ensureFolderExists(path: Path): Task[Folder] =
    Metadata(path).flatMap({
      case Some(_: File)     => Task.raiseError(new ActionException(ActionResult("error", s"Folder expected at $path")))
      case Some(folder: Folder) => Task.now(folder)
      // A missing folder first ensures its parent and then creates itself. If a File is found at
      // any level, the Task fails with ActionException.
      case None              => ensureFolderExists(path.parent).flatMap(_ => AddFolder.doRun(path))
    })

  def ensureDoesNotExist(path: Path): Task[Boolean] =
    // True when no metadata entry exists at the path.
    Metadata(path).map(_.isEmpty)

  def writableFolders(user: UserDB.User): Task[List[Path]] = {
    val writable =
      for {
        checker <- monix.reactive.Observable.now(AccessChecker(user))
        doc <- Metadata.repository.findO(Filters.eq("type", BsonString("folder")))
        item <- Metadata.toItemO(doc)
        // keep only the items the user may write to
        folder <- monix.reactive.Observable.fromTask(checker.canWrite(item.path)).flatMap { ok =>
          if (ok) monix.reactive.Observable.now(item) else monix.reactive.Observable.empty
        }
      } yield folder.path
    // Sorted by string form, so the result order is stable.
    writable.toListL.map(_.sortBy(_.toString))
  }

  def getACL(path: Path): Task[PanelExtras.ACL] =
    for {
      userRoleInfo <- getUserRoleInfo()
      users = userRoleInfo.users.toList.map(p => User(p._1.value, p._2.name))
      roles = userRoleInfo.roles.toList.map(p => Role(p._1.value, p._2.name))
      list <- Metadata.fromRoot(path)
    } yield {
      // Uses the first entry in fromRoot order whose acl list is non-empty. If no entry has rules,
      // a read-only "*" rule at "/" is returned.
      list.find(_.acl.acl.nonEmpty).map { entry =>
        ACL(path.toString, entry.path.toString, convert(entry.acl.acl), users, roles)
      } getOrElse ACL(path.toString, "/", List(PanelExtras.Access("*", write = false)), users, roles)
    }

  def getUserACL(user: UserDB.User, path: Path): Task[Json] =
    for {
      checker <- Task.now(AccessChecker(user))
      canWrite <- checker.canWrite(path)
    } yield Json.obj("canWrite" -> Json.fromBoolean(canWrite))

  def setACL(path: Path, rules: List[PanelExtras.Access]): Task[Unit] = {
    val filters = Filters.eq("path", BsonString(path.toString))
    // Replaces the whole acl array, and the updated document is discarded.
    val acl = BsonArray.fromIterable(rules.map(buildAccess))
    val update = Updates.set("acl", acl)
    for {
      _ <- Metadata.repository.findOneAndUpdateT(filters, update)
    } yield {}
  }

  def getUserRoleInfo(): Task[UserRoleInfo2.Info] = UserRoleInfo2.load

  def buildJson(info: UserRoleInfo2.Info): Json = {
    val users = Json.fromValues(info.users.map { case (id, name) =>
      Json.obj("id" -> Json.fromString(id.value), "name" -> Json.fromString(name.name))
    })
    val roles = Json.fromValues(info.roles.map { case (id, name) =>
      Json.obj("id" -> Json.fromString(id.value), "name" -> Json.fromString(name.name))
    })
    Json.obj("users" -> users, "roles" -> roles)
  }

  def buildAccess(rule: PanelExtras.Access): BsonDocument =
    // Each rule is stored as a document with the "by" and "write" fields.
    BsonDocument("by" -> BsonString(rule.by), "write" -> BsonBoolean(rule.write))

  def convert(list: List[Metadata.Access]): List[PanelExtras.Access] = list.map(convert)
  def convert(a: Metadata.Access): PanelExtras.Access = PanelExtras.Access(a.by, a.write)
}
