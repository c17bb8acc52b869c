/*
 * Declares the inbox storage operations, each returning a Task that reports problems as a
 * LogMessage, either on its own or as the Left of an Either.
 */
package ambience.messages.db

import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.Document

trait InboxDB {

  def send(messages: List[Json]): Task[LogMessage]

  def unreadCount(userId: String): Task[Either[LogMessage, Long]]

  def unread(userId: String, topX: Int): Task[Either[LogMessage, Seq[Document]]]

  def delete(messageIds: List[String]): Task[LogMessage]

  def unreadMessageIds(messageIds: List[String]): Task[Either[LogMessage, Set[String]]]

  def deleteReadAndDeleted(messageIds: List[String]): Task[LogMessage]
}
