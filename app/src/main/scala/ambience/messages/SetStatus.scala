/*
 * Request handlers that set the read flag of inbox entries, limited to entries the user owns. The
 * single-entry handlers take the entry id from the first path segment, and toResponse turns each
 * LogMessage into the response.
 */
package ambience.messages

import ambience.gravity.GravityHelper.{seg1, toResponse}
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.Handler
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Updates}

/** Marks the user's inbox entries read or unread: one by its id (the path segment), or all of them. */
object SetStatus {
  def markRead(user: User): Handler      = seg1 { id => _ => setRead(user, read = true, id.value).map(toResponse) }
  def markUnread(user: User): Handler    = seg1 { id => _ => setRead(user, read = false, id.value).map(toResponse) }
  def markAllRead(user: User): Handler   = _ => setAllRead(user, read = true).map(toResponse)
  def markAllUnread(user: User): Handler = _ => setAllRead(user, read = false).map(toResponse)

  def owner(user: User): Bson = Filters.eq("owner", BsonString(user.id))

  def setRead(user: User, read: Boolean, inboxMsgId: String): Task[LogMessage] =
    Collections.inboxCltn
      .updateOneT(Filters.and(Filters.eq("_id", BsonString(inboxMsgId)), owner(user)), Updates.set("status.read", BsonBoolean(read)))
      .map { res =>
        // Zero matches gives an error, whether the id is unknown or belongs to someone else. A
        // matched entry whose flag already had the value still counts as found.
        if (res.getMatchedCount == 1L) LogMessage.None
        else LogMessage.Error(s"Inbox Message $inboxMsgId not found")
      }
      .onErrorRecover { case ex => LogMessage.ErrorEx("Set status failed", ex) }

  def setAllRead(user: User, read: Boolean): Task[LogMessage] =
    Collections.inboxCltn
      .updateManyT(Filters.and(owner(user), Filters.exists("uniqueKey")), Updates.set("status.read", BsonBoolean(read)))
      .map(_ => LogMessage.None: LogMessage)
      .onErrorRecover { case ex => LogMessage.ErrorEx("Set status failed", ex) }
}
