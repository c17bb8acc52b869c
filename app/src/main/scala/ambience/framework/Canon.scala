/*
 * Reads, replaces and checks ownership of documents in the codex collection `name`, matched by a
 * string `_id`. A missing document gives Left with an Error message rather than a failed task.
 */
package ambience.framework

import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** One codex collection of documents with string ids and an owner. */
class Canon(name: String) {
  /**
   * Memoized, so the collection lookup runs once and every method shares its result.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection(name).memoize

  private def withId(id: String): CodexFilter = CodexFilter.Eq("_id", BsonString(id))

  def get(id: String): Task[Either[LogMessage, Document]] =
    cltnT.flatMap(_.findOneO(withId(id)).firstOptionL).map(_.toRight(LogMessage.Error(s"$name $id not found")))

  def update(id: String, doc: Document): Task[Either[LogMessage, Unit]] =
    cltnT.flatMap(_.replaceOneT(withId(id), doc)).map { r =>
      // A matched count of zero means no document had that id, and it is reported as not found.
      if (r.getMatchedCount == 0) Left(LogMessage.Error(s"$name $id not found")) else Right(())
    }

  /** Right when the document exists and the user owns it. */
  def failIfNotOwner(user: User, id: String): Task[Either[LogMessage, Unit]] =
    cltnT.flatMap(_.findOneO(CodexFilter.And(withId(id), CodexFilter.Eq("owner", BsonString(user.id)))).firstOptionL).map {
      case Some(_) => Right(())
      case None    => Left(LogMessage.Error(s"${user.name} does not own $name $id"))
    }
}
