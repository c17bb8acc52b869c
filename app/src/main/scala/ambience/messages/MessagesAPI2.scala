/*
 * Turns outgoing messages from a user or a module into the stored message model and hands them to
 * the module's sender, while the unread queries pass straight through to the older API. Both send
 * overloads wrap their origin as a Sender and meet in doSend, which builds the model and maps the
 * sender's LogMessage result to an Either.
 */
package ambience
package messages

import ambience.api.Messages.{Message2, Summary}
import ambience.api.Messages2
import ambience.arch.TELMU
import ambience.module.UserDB.User
import ambience.messages.MessagesAPI.Sender
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.None
import monix.eval.Task

import scala.util.Right

/** API for composing and sending messages and for querying unread messages
  */
class MessagesAPI2(module: MessagesModule) extends Messages2 with LoggingHelper2 {
  def send(
    user: User,
    message: Message2
  ): TELMU = doSend(MessagesAPI.User(user), message)

  def send(
    module: ambience.module.Module,
    message: Message2
  ): TELMU = doSend(MessagesAPI.Module(module), message)

  protected def doSend(
    sender: Sender,
    message: Message2
  ): TELMU = {
    import message._

    val id = java.util.UUID.randomUUID.toString
    val tAttachments =
      message.attachments.map(a => MessagesModel.Attachment(a.name, a.bytes, a.contentType, a.bytes.length.toLong))
    val tTo = to.map(_.id)
    val tCc = cc.map(_.id)
    val tBcc = bcc.map(_.id)
    val msg =
      // The same fresh UUID fills both of the first two fields, and the last field starts empty.
      MessagesModel.Message(id, id, sender.id, tTo, tCc, tBcc, subject, body, tAttachments, Nil)

    module.sender.send(msg).map {
      // Only the None marker counts as success; any other LogMessage comes back as Left.
      case None             => Right(())
      case err: LogMessage  => Left(err)
    }
  }

  def unreadCount(user: User): Task[Long] = module.oldAPI.unreadCount(user)

  def unread(user: User, topX: Int): Task[List[Summary]] = module.oldAPI.unread(user, topX)
}
