package ambience.api

import ambience.arch.TELMU
import ambience.module.Module
import ambience.module.UserDB.User
import monix.eval.Task

/** Internal messages between users (recipients by user id). Registered by the messages module. */
trait Messages {
  def send(user: User, message: Messages.Message): Task[Either[String, Unit]]
  def send(module: Module, message: Messages.Message): Task[Either[String, Unit]]
  def unreadCount(user: User): Task[Long]
  def unread(user: User, topX: Int): Task[List[Messages.Summary]]
}

/** Internal messages with recipients given as users. Registered by the messages module. */
trait Messages2 {
  def send(user: User, message: Messages.Message2): TELMU
  def send(module: Module, message: Messages.Message2): TELMU
}

object Messages {
  /** An unread inbox entry: its id, the message's id, sender id, subject and creation time (epoch ms). */
  final case class Summary(id: String, messageId: String, from: String, subject: String, created: Long)

  final case class Attachment(name: String, bytes: Array[Byte], contentType: String)

  /** Recipients are user ids. */
  final case class Message(
    to: Set[String],
    cc: Set[String] = Set.empty,
    bcc: Set[String] = Set.empty,
    subject: String,
    body: String,
    attachments: List[Attachment] = Nil
  )

  final case class Message2(
    to: Set[User],
    cc: Set[User] = Set.empty,
    bcc: Set[User] = Set.empty,
    subject: String,
    body: String,
    attachments: List[Attachment] = Nil
  )
}
