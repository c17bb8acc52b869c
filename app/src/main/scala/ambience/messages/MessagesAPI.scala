/*
 * Implements the Messages API on top of a MessagesModule. A send from a user or a module becomes a
 * MessagesModel.Message handed to the module's sender, and the inbox queries read inbox entries
 * and join them with their stored messages. Module sender ids carry a prefix so they cannot be
 * taken for user ids. Read failures are raised as IllegalStateException, while send failures come
 * back as a Left holding the log text.
 */
package ambience
package messages

import ambience.api.Messages
import ambience.api.Messages.Summary
import ambience.messages.MessagesAPI.Sender
import ambience.module.UserDB
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

import java.util.UUID

object MessagesAPI {
  /** A module sends with its id behind this prefix, so the inbox can tell it from a user id. */
  val ModuleIdPrefix = "module:"

  def isModuleId(id: String): Boolean = id.startsWith(ModuleIdPrefix)

  sealed trait Sender { def id: String }
  final case class User(user: UserDB.User) extends Sender { def id: String = user.id }
  final case class Module(module: ambience.module.Module) extends Sender { def id: String = ModuleIdPrefix + module.id }
}

/** API.Messages: send as a user or a module (recipients by user id), and the user's unread inbox entries. */
class MessagesAPI(module: MessagesModule) extends Messages with LoggingHelper2 {
  def send(user: UserDB.User, message: Messages.Message): Task[Either[String, Unit]] =
    doSend(MessagesAPI.User(user), message)

  def send(module: ambience.module.Module, message: Messages.Message): Task[Either[String, Unit]] =
    doSend(MessagesAPI.Module(module), message)

  protected def doSend(sender: Sender, message: Messages.Message): Task[Either[String, Unit]] = {
    import message._
    // One fresh UUID fills both of the message's first two fields.
    val id          = UUID.randomUUID.toString
    val attachments = message.attachments.map(a => MessagesModel.Attachment(a.name, a.bytes, a.contentType, a.bytes.length.toLong))
    val msg         = MessagesModel.Message(id, id, sender.id, to, cc, bcc, subject, body, attachments, Nil)
    // LogMessage.None means success, and any other log message becomes a Left with its text.
    module.sender.send(msg).map {
      case LogMessage.None => Right(())
      case err             => Left(err.msg)
    }
  }

  def unreadCount(user: UserDB.User): Task[Long] = module.inboxDB.unreadCount(user.id).flatMap {
    case Right(n) => Task.now(n)
    case Left(lm) => Task.raiseError(new IllegalStateException(lm.msg))
  }

  def unread(user: UserDB.User, topX: Int): Task[List[Summary]] = module.inboxDB.unread(user.id, topX).flatMap {
    case Left(lm)    => Task.raiseError(new IllegalStateException(lm.msg))
    case Right(docs) =>
      // All referenced messages are loaded in one call, then indexed by _id so each inbox entry
      // can find its own.
      val msgIds = docs.toList.flatMap(_.get[BsonString]("messageId").map(_.getValue))
      module.messagesDB.load(msgIds).flatMap {
        case Left(lm)   => Task.raiseError(new IllegalStateException(lm.msg))
        case Right(arr) =>
          val msgs = arr.asArray.toList.flatten.flatMap(j => j.hcursor.downField("_id").as[String].toOption.map(_ -> j)).toMap
          // Entries that lack an id or messageId, or whose message was not loaded, are dropped,
          // and the rest keep the inbox order. A missing sender or subject becomes "", and a
          // missing creation date becomes 0.
          Task.now(docs.toList.flatMap { doc =>
            for {
              id    <- doc.get[BsonString]("_id").map(_.getValue)
              msgId <- doc.get[BsonString]("messageId").map(_.getValue)
              msg   <- msgs.get(msgId)
            } yield Summary(
              id,
              msgId,
              Util.From.getOption(msg).getOrElse(""),
              msg.hcursor.downField("subject").as[String].getOrElse(""),
              DateLens.created.getOption(msg).getOrElse(0L))
          })
      }
  }
}
