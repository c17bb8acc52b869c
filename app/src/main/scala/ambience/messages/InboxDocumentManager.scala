/*
 * Reads, updates and deletes a user's inbox messages in a MongoDB collection, returning results as
 * monix Tasks. Each query is limited by owner(user) and needs the uniqueKey field to exist, so
 * documents without it never reach get, update or deleteAll. get returns matches newest-first as
 * one JSON array. Read and Unread are ready-made status.read filters to pass to get.
 */
package ambience.messages

import ambience.framework.DocumentManager2._
import ambience.framework.{ErrorExplanation, UUIDDocumentManager2}
import ambience.messages.Collections.inboxCltn
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.bson.conversions.Bson
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts, Updates}

import scala.concurrent.ExecutionContext

object InboxDocumentManager {
  val Read: Bson   = Filters.eq("status.read", BsonBoolean(true))
  val Unread: Bson = Filters.eq("status.read", BsonBoolean(false))
}

class InboxDocumentManager(mongoDB: MongoDB)
    extends DocumentManager with LoggingHelper2 {

  override implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  lazy val cltn: RichMongoCollection = inboxCltn

  lazy val uniqueKey = "uniqueKey"

  /**
   * Each BSON document goes through toJson, and the strings are joined into "[a,b]" for circe to
   * parse. No matches gives "[]". A parse failure is logged and yields an empty array rather than
   * a failed Task.
   */
  def get(user: User, filter: Bson): Task[Json] = {
    val opts = FindOptions(sorts = Some(Sorts.descending("created")))
    cltn
      .findO(Filters.and(owner(user), filter, exists(uniqueKey)), opts)
      .toListL map (reply =>
      parse(reply.map(_.toJson()) mkString ("[", ",", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) =>
          json
      })
  }

  override def update(user: User,
                      id: BsonString,
                      key: BsonValue,
                      newDoc: Document): Task[LogMessage] = {

    log.info(s"updating $key")

    // both "tags" and "status" must be present to build the update
    val optUpdates = for {
      tags <- newDoc.get[BsonValue]("tags") map (tags => Updates.set("tags", tags))
      status <- newDoc.get[BsonValue]("status") map (status =>
        Updates.set("status", status))
    } yield Updates.combine(tags, status)

    optUpdates match {
      case Some(updates) =>
        val fs =
          Filters.and(UUIDDocumentManager2.withId(id), owner(user), exists(uniqueKey))
        cltn.updateOneT(fs, updates) map { reply =>
          // Success depends on the matched count, not the modified count, so writing identical
          // values still succeeds. Zero matches covers a wrong id, another owner or a missing
          // uniqueKey.
          if (reply.getMatchedCount == 1L) LogMessage.None
          else {
            log.warn(
              s"Can't update inbox message with owner ${user.id} (${user.name})"
            )
            LogMessage.Error("Update failed no message found to update")
          }
        }
      // Without both tags and status, an error is returned and the database is never touched.
      case None =>
        Task.now(LogMessage.Error("Update failed"))
    }
  }

  def deleteAll(user: User, ids: Set[BsonString]): Task[LogMessage] = {

    val bIds = ids.toList

    val ret: Task[LogMessage] = for {
      _ <- logInfo(s"deleting ${ids.mkString(",")}")
      // Ids not owned by the user are skipped silently, and an empty set matches nothing; either
      // way the result is LogMessage.None.
      _ <- cltn.updateManyT(Filters.and(owner(user), Filters.in("_id", bIds: _*)),
                            deleteAction(uniqueKey))
    } yield LogMessage.None

    // A failure in logging or the update becomes an ErrorExplanation value, so the returned Task
    // itself succeeds.
    ret onErrorHandle (ex => ErrorExplanation("Delete all failed", ex))
  }

}
