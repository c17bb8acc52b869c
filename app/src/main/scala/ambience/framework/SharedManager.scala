/*
 * Serves one codex collection of shared documents through a single apply that turns a Request into
 * Either a LogMessage or JSON. The collection is looked up once and cached. Each request maps
 * outcomes such as "not found" to Left, and a failure of the request's task becomes a Left
 * ErrorExplanation. Saves and deletes log the user's name before the database call.
 */
package ambience.framework

import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexFindOptions}
import io.circe.{parser, Json}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Documents shared by all users of a module (no owner, no access rules), kept in one codex
 * collection under their `_id`, which is also their name (file `<_id><extension>`).
 */
class SharedManager(cltnName: String, val extension: String) extends LoggingHelper2 {
  import SharedManager._

  /**
   * memoize runs the lookup on first use and hands the same collection to every later request, and
   * lazy keeps construction from touching the database.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection(cltnName).memoize

  def apply(request: Request): Task[Either[LogMessage, Json]] = (request match {
    case GetAll(_) =>
      cltnT.flatMap(_.findO(CodexFilter.All, CodexFindOptions.sorts(CodexFindOptions.Ascending("_id"))).toListL)
        .map(docs => Right(Json.fromValues(docs.flatMap(toJson))))
    case Get(_, id) =>
      cltnT.flatMap(_.findOneO(withId(id)).firstOptionL)
        .map(_.flatMap(toJson).toRight(LogMessage.Error(s"$cltnName $id not found")))
    case Update(user, id, json) =>
      // The path id overwrites any `_id` in the body, and the upsert creates or replaces the
      // document. The reply echoes the body, not the stored document.
      val doc = Document(json.noSpaces).updated("_id" -> BsonString(id))
      log.infoT(s"${user.name} saves $cltnName $id") >>
        cltnT.flatMap(_.upsertOneT(withId(id), doc)).map(_ => Right(json))
    case Delete(user, id) =>
      log.infoT(s"${user.name} deletes $cltnName $id") >>
        cltnT.flatMap(_.deleteOneT(withId(id))).map { r =>
          // A zero deleted count means no document had that id, which is reported as not found
          // rather than as success.
          if (r.getDeletedCount == 0) Left(LogMessage.Error(s"$cltnName $id not found")) else Right(Json.Null)
        }
  }).onErrorHandle(ex => Left(ErrorExplanation(s"$cltnName failed", ex)))

  private def withId(id: String): CodexFilter = CodexFilter.Eq("_id", BsonString(id))

  private def toJson(doc: Document): Option[Json] = parser.parse(doc.toJson()).toOption
}

object SharedManager {
  sealed trait Request
  final case class GetAll(user: User) extends Request
  final case class Get(user: User, id: String) extends Request
  final case class Update(user: User, id: String, json: Json) extends Request
  final case class Delete(user: User, id: String) extends Request
}
