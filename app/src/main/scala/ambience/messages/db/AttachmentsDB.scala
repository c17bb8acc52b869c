/*
 * Declares asynchronous attachment storage operations as Monix Tasks. Failures come back as a
 * LogMessage in Left, while delete yields a LogMessage directly.
 */
package ambience.messages.db

import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

trait AttachmentsDB {
  def send(docs: List[Document]): Task[Either[LogMessage, List[String]]]
  def load(id: String): Task[Either[LogMessage, Document]]
  def load(ids: List[String]): Task[Either[LogMessage, Json]]
  def delete(ids: List[String]): Task[LogMessage]
}
