/*
 * Stores and queries per-recipient inbox entries in the inbox collection. Queries combine the
 * Unread or ReadOrDeleted status filters with owner or messageId filters. Each method turns a
 * database failure into a LogMessage, or a Left of one, instead of a failed task. Methods that
 * take a list return at once on an empty list, without a database call.
 */
package ambience.messages.db

import ambience.messages.Collections
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Sorts}

/** The recipients' inbox entries (owner, messageId, status, tags) in MessagesInbox. */
class InboxMongoDB(val mongoDB: MongoDB) extends InboxDB with LoggingHelper2 {
  lazy val col = Collections.inboxCltn

  val uniqueKey = "uniqueKey"

  // not read, and neither deleted by the user (uniqueKey renamed) nor flagged deleted
  val Unread: Bson = Filters.and(
    Filters.eq("status.read", BsonBoolean(false)),
    Filters.exists(uniqueKey),
    Filters.ne("status.deleted", BsonBoolean(true)))

  /**
   * This is close to the opposite of Unread. An entry whose status.read is missing matches neither
   * filter.
   */
  val ReadOrDeleted: Bson = Filters.or(
    Filters.eq("status.read", BsonBoolean(true)),
    Filters.eq("status.deleted", BsonBoolean(true)),
    Filters.exists(uniqueKey, false))

  def owner(userId: String): Bson = Filters.eq("owner", BsonString(userId))

  def withMessageIds(ids: List[String]): Bson = Filters.in("messageId", ids.map(BsonString(_)): _*)

  def send(messages: List[Json]): Task[LogMessage] =
    if (messages.isEmpty) Task.now(LogMessage.None)
    else
      col.insertManyT(messages.map(m => Document(m.noSpaces))).map(_ => LogMessage.None).onErrorRecover {
        case ex => LogMessage.ErrorEx("Send Inbox Messages failed", ex)
      }

  def unreadCount(userId: String): Task[Either[LogMessage, Long]] =
    col.countDocumentsT(Filters.and(owner(userId), Unread)).map(n => Right(n): Either[LogMessage, Long]).onErrorRecover {
      case ex => Left(LogMessage.ErrorEx("Unread count failed", ex))
    }

  def unread(userId: String, topX: Int): Task[Either[LogMessage, Seq[Document]]] = {
    // Results come newest first, at most topX of them, so topX 5 gives the five most recent unread
    // entries.
    val opts = FindOptions(sorts = Some(Sorts.descending("created")), limit = Some(topX))
    col.findO(Filters.and(owner(userId), Unread), opts).toListL.map(l => Right(l): Either[LogMessage, Seq[Document]]).onErrorRecover {
      case ex => Left(LogMessage.ErrorEx("Unread messages failed", ex))
    }
  }

  def delete(messageIds: List[String]): Task[LogMessage] =
    if (messageIds.isEmpty) Task.now(LogMessage.None)
    else
      // Removes every entry of the given messages, whatever its owner or status.
      col.deleteManyT(withMessageIds(messageIds)).map { res =>
        log.info(s"${res.getDeletedCount} Inbox Messages deleted")
        LogMessage.None
      }.onErrorRecover { case ex => LogMessage.ErrorEx(ex.getMessage, ex) }

  /**
   * Returns the given message ids that still have at least one unread entry for any recipient,
   * with duplicates collapsed by the Set.
   */
  def unreadMessageIds(messageIds: List[String]): Task[Either[LogMessage, Set[String]]] =
    if (messageIds.isEmpty) Task.now(Right(Set.empty))
    else
      col.findO(Filters.and(withMessageIds(messageIds), Unread)).toListL
        .map(docs => Right(docs.flatMap(_.get[BsonString]("messageId").map(_.getValue)).toSet): Either[LogMessage, Set[String]])
        .onErrorRecover { case ex => Left(LogMessage.ErrorEx(ex.getMessage, ex)) }

  /**
   * Deletes only those entries of the given messages that are read, flagged deleted or lack
   * uniqueKey, so unread ones remain.
   */
  def deleteReadAndDeleted(messageIds: List[String]): Task[LogMessage] =
    if (messageIds.isEmpty) Task.now(LogMessage.None)
    else
      col.deleteManyT(Filters.and(withMessageIds(messageIds), ReadOrDeleted)).map { res =>
        log.info(s"${res.getDeletedCount} read or deleted Inbox Messages deleted")
        LogMessage.None
      }.onErrorRecover { case ex => LogMessage.ErrorEx(ex.getMessage, ex) }
}
