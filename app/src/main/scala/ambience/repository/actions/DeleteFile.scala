/*
 * Deletes one file from the repository on a user's request. The JSON request is decoded into a
 * path, the item's metadata is looked up and must be a file the user may write, and then the
 * stored document is copied to the recycle bin before it is removed from the metadata collection.
 * Every outcome is returned as an ActionResult. Requests that decode are audited with whatever
 * reply the run produced.
 */
package ambience
package repository
package actions

import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Path

import monix.eval.Task
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.Filters

import module.UserDB.User
import RepositoryModel._

object DeleteFile extends LoggingHelper2 {

  final case class Info(path: String)

  val panel: Panel = Panel(Nil)

  def apply(user: User, json: Json): Task[ActionResult] =
    // A body that fails to decode gets an error result at once and is never audited.
    json.as[Info] match {
      case Right(info) => auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Task.now(ActionResult("error", "Invalid request", None, false))
    }

  def auditRun(user: User, info: Info): Task[ActionResult] =
    // The audit entry is written for every reply from run, including denials and not-found errors.
    run(user, info).map { reply =>
      ActionHelper.audit(user,
                         ActionHelper.buildAction(reply,
                                                  info.path,
                                                  "delete-file",
                                                  Some(info.asJson)))
      reply
    }

  def run(user: User, info: Info): Task[ActionResult] = {
    val path = Path(info.path)

    for {
      checker <- Task.now(AccessChecker(user))
      item    <- Metadata(path)
      reply <- canDelete(checker, item).flatMap { eReply =>
        (eReply match {
          case Right(_)    => doRun(user, info)
          case Left(error) => Task.now(error)
        }).map(reply => reply)
      }
    } yield reply
  }

  def canDelete(
      checker: AccessChecker,
      item: Option[Metadata.Item]): Task[Either[ActionResult, Metadata.File]] =
    item match {
      // Only a file passes; a folder or a missing path (None) falls through to "Path is not a
      // file".
      case Some(f: Metadata.File) =>
        checker
          .canWrite(f.path)
          .map(
            if (_) Right(f)
            else Left(ActionResult("error", "Path is not deletable", None)))

      case _ =>
        Task.now(Left(ActionResult("error", "Path is not a file", None)))
    }

  def doRun(user: User, info: Info): Task[ActionResult] = {
    val path    = Path(info.path)
    val withId  = Filters.eq("path", BsonString(path.toString))
    val isFile  = Filters.eq("type", BsonString("file"))
    // Matching on both path and type means the same filter finds and deletes only a file entry,
    // never a folder with that path.
    val filters = Filters.and(withId, isFile)

    val result = for {
      _      <- Task(log.info(s"Deleting ${path.toString}"))
      optDoc <- Metadata.repository.findO(filters).firstOptionL
      reply  <- doDelete(user, path, filters, optDoc)
    } yield reply

    // Failures raised in the lookup, recycle step or delete become an ActionResult, so the
    // returned Task does not fail for them.
    result.onErrorHandle {
      case ex: ActionHelper.ActionException =>
        log.error(s"Action error: ${ex.toString}", ex)
        ex.result

      case ex =>
        log.error(s"Database error: ${ex.toString}", ex)
        ActionResult("error", "Database error", None)
    }
  }

  // The document is put into the recycle bin before it is removed from the repository
  def doDelete(user: User,
               path: Path,
               filters: Bson,
               optDoc: Option[Document]): Task[ActionResult] =
    optDoc match {
      case Some(doc) =>
        for {
          // If adding to the recycle bin fails, the delete never runs.
          _ <- RecycleBin.add(user, doc)
          _ <- Metadata.repository.deleteOneT(filters)
        } yield
          ActionResult("info",
                       "File deleted successfully",
                       Some(path.parent.toString),
                       true)
      // The file was found by Metadata but no longer matches the filter here.
      case None =>
        Task.now(ActionResult("error", "File not found", None))
    }
}
