/*
 * Handles a request to edit a stored file's tags. The JSON body is decoded into a path and a tag
 * string, and the string is parsed into tags. The stored tags are loaded and merged with the new
 * ones, using the user's enabled role names plus the user's name. The result is written back as a
 * sorted string array, and each outcome becomes an ActionResult that auditRun records. panelT
 * builds the editing panel separately.
 */
package ambience
package repository
package actions

import RepositoryModel._

import com.alvator.arch.{Elixir, LoggingHelper2, Path, Tags}
import io.circe.generic.auto._, io.circe.syntax._, io.circe.Json
import module.UserDB
import monix.eval.Task
import org.mongodb.scala.model._, Updates.set
import org.mongodb.scala.bson._
import panel._
import scala.jdk.CollectionConverters._

object EditTags extends LoggingHelper2 {
  final case class Info(path: String, tags: String)

  lazy val userDB: UserDB = Elixir.get[UserDB]

  def panelT(tags: String): Task[Panel] =
    userDB.getRoles.toListL.map { roles =>
      // For example, roles Admin and Staff give the choices ReportPortal-Hidden,
      // ReportPortal-Admin and ReportPortal-Staff.
      val choices = ("Hidden" :: roles.map(_.name)).map("ReportPortal-" + _)
      Panel(List(Panel.Item(PanelExtras.EditTags, "tags", "Tags", PanelExtras.EditTagsSetup(tags, choices).asJson)))
    }

  def apply(user: UserDB.User, json: Json): Task[ActionResult] =
    json.as[Info] match {
      case Right(info) => auditRun(user, info)
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        // close = false keeps the dialog open, and this path writes no audit entry.
        Task.now(ActionResult("error", "Invalid request", close = false))
    }

  def auditRun(user: UserDB.User, info: Info): Task[ActionResult] =
    run(user, info) map { reply =>
      // Auditing also covers parse and database failures, because run and doRun turn those into
      // replies instead of failed Tasks.
      ActionHelper.audit(user, ActionHelper.buildAction(reply, info.path, "edit-tags", Some(info.asJson)))
      reply
    }

  def run(user: UserDB.User, info: Info): Task[ActionResult] = {
    for {
      reply <- Tags.parseString(info.tags) match {
        case Right(tags) => doRun(user, info, tags)
        case Left(reply) =>
          log.info(s"Parsing tags: ${info.tags}")
          log.warn(s"Can't parse tags: $reply")
          Task.now(ActionResult("error", "Can't parse tags"))
      }
    } yield reply
  }

  def doRun(user: UserDB.User, info: Info, tags: Tags): Task[ActionResult] = {
    val path = Path(info.path)
    val withId = Filters.eq("path", BsonString(path.toString))

    val result =
      for {
        oldTags <- loadTags(path)
        newTags <- Task(updateTags(user, oldTags , tags))
        _   <-  Task(log.info(s"Settings tags on $path to $newTags"))
        // An empty result means no document has this path any more. loadTags would have returned
        // empty tags, so the merge still ran before this check.
        ok <- Metadata.repository.findOneAndUpdateT(withId, set("tags", tagArray(newTags))).map (_.isDefined)
        reply <- if (ok) Task.now(ActionResult("info", "File tags updated successfully", close = true))
        else Task.now(ActionResult("warn", "File no longer available"))
      } yield reply

    // Any failure while loading, merging or writing becomes one "Database error" reply.
    result.onErrorHandle {
      case ex =>
        log.error(s"Database error: $ex", ex)
        ActionResult("error", "Database error")
    }
  }

  def loadTags(path: Path): Task[Tags] = {
    val filters = Filters.and(Filters.eq("path", BsonString(path.toString)))
    Metadata.repository.findO(filters).firstOptionL map {
      case Some(doc) => doc.get[BsonArray]("tags").map(fromBsonArray).getOrElse(Tags.empty)
      case None => Tags.empty
    }
  }

  def updateTags(user: UserDB.User, oldTags: Tags, newTags: Tags): Tags = {
    val credentials: Set[String] =
      // Disabled roles are left out, and a role named like the user merges into one set entry.
      user.roles.filter(_.enabled).map(_.name) + user.name
    Tags.updateTags(credentials, oldTags, newTags)
  }

  def tagArray(tags: Tags): BsonArray =
    // Sorting the strings gives a stored order that does not depend on how Tags iterates.
    BsonArray.fromIterable(tags.values.toList.map(_.toString).sorted map (BsonString(_)))

  def fromBsonArray(a: BsonArray): Tags = {
    val array: List[String] = a.getValues.asScala.toList.collect {
      case b: BsonString => b.getValue
    }
    // Non-string elements and strings that fail to parse are dropped silently before the union.
    array.flatMap(Tags.parseString(_).toOption).foldLeft(Tags.empty)(_ ++ _)
  }
}
