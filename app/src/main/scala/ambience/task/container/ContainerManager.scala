/*
 * Container documents are kept in one collection that is reached through the lazily built
 * collection task: listing the ones a user may access, sorted by name and enriched with role info,
 * and saving JSON after two fields are stripped from it. It also rewrites a container's editable
 * fields, increments a per-container counter and maps ids to names. Setup starts as soon as the
 * object is first touched, and nothing waits for it to finish.
 */
package ambience.task.container

import ambience.bson.BsonETL
import ambience.codex.{AuditedUUIDDocumentManager, DocumentManager, URFilter}
import ambience.framework.{ErrorExplanation, URAugment2, UserRoleInfo2}
import ambience.module.UserDB
import ambience.task.Collections
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.Component
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.{And, Eq}
import com.alvator.codex.CodexFindOptions.{Ascending, Retain, projections, sorts}
import com.alvator.codex.CodexUpdate.{Combine, Inc, Set}
import com.alvator.codex.CodexCollection
import com.alvator.coredata.JsonProcessor.{Remove, run, _}
import com.alvator.mongodb.BsonUtils.asString
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

object ContainerManager extends AuditedUUIDDocumentManager with LoggingHelper2 {

  final case class ContainerId(value: String) extends AnyVal
  final case class ContainerName(value: String) extends AnyVal
  type NameMap = Map[ContainerId, ContainerName]

  // $COVERAGE-OFF$Disable scoverage
  lazy val auditComponent: Component = Component("task", "main")
  lazy val auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]
  // $COVERAGE-ON$

  lazy val cltnT: Task[CodexCollection] = Collections.containerCltnT

  override def uniqueKey: String = "name"

  override def extension: String = "task-container.json"

  override def get(user: UserDB.User): Task[Json] =
    for {
      filter <- URFilter.getAccessFilter(user)
      info <- UserRoleInfo2.load
      reply <- {
        // Only documents that pass the user's access filter and actually have a name field are
        // listed.
        val fs = And(filter, DocumentManager.exists(uniqueKey))
        val options = sorts(Ascending(uniqueKey))

        cltnT.flatMap(_.findO(fs, options).toListL)
      }
    } yield {
      def augment(doc: Document) =
        URAugment2(info, doc)

      // Augmented documents are joined as JSON text and reparsed, so two documents become
      // "[a,\nb]"; a parse failure is logged and yields an empty array rather than a failed task.
      parse(reply.map(augment(_).toJson).mkString("[", ",\n", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(List.empty)
        case Right(json) => json
      }
    }

  override def save(user: UserDB.User, json: Json): Task[Either[LogMessage, Json]] =
    super.save(user, UnAugmenter(json))

  override def update(user: UserDB.User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    val filter = And(getEditFilter(user, uuid), DocumentManager.exists(uniqueKey))

    // A missing name returns an error message without touching the collection; absent description
    // or access are written as an empty string or document, so they are cleared rather than kept.
    val ret = BsonETL.getString(doc, "name") match {
      case None => Task.now(LogMessage.Error("Name undefined"))
      case Some(newName) =>
        val name = Set("name", newName)
        val description = Set("description", doc.getOrElse("description", BsonString("")))
        val access = Set("access", doc.getOrElse("access", BsonDocument()))
        val lastModified = Set("lastModified", BsonDateTime(System.currentTimeMillis))

        val update = Combine(name, description, access, lastModified)
        for {
          _ <- logInfo(s"updating $key")
          _ <- cltnT.flatMap(_.updateOneT(filter, update))
        } yield LogMessage.None
    }

    // Any failure during the update becomes an explanation that carries the key.
    ret.onErrorHandle(ErrorExplanation("Update failed", asString(key), _))
  }

  def bumpContainerCounter(uuid: String): Task[Option[Int]] = {
    val update = Inc("counter", 1)

    // Upserting by id creates the document when it is absent; the result is None when the returned
    // document lacks an int32 counter.
    cltnT
      .flatMap(_.upsertOneAndReturnT(Eq("_id", BsonString(uuid)), update))
      .map(BsonETL.getInt32(_, "counter").map(_.getValue))
  }

  def containerNameMapT: Task[NameMap] =
    for {
      cltn <- cltnT
      docs <- cltn.findO(projections(Retain("_id", "name"))).toListL
    } yield
      // Documents without a string _id or name are skipped; a repeated id keeps its last name.
      docs.flatMap { doc =>
        for {
          id <- doc.get[BsonString]("_id").map(_.getValue)
          name <- doc.get[BsonString]("name").map(_.getValue)
        } yield ContainerId(id) -> ContainerName(name)
      }.toMap

  /**
   * Strips ownerName and access.roleNames from incoming JSON before it is saved.
   */
  val UnAugmenter: Json => Json = {
    val actions = List(
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames"))
    )
    json => run(actions)(json)
  }

  init().runAsyncAndForget(Scheduler.global)

}
