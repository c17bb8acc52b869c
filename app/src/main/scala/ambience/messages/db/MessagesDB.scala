package ambience.messages.db

import ambience.messages.store.AttachmentsStore.StoreInfo
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task

/** The sent messages: one record per message, holding the sender, recipients and attachment ids. */
trait MessagesDB {
  def send(msg: Json): Task[LogMessage]
  def load(id: String): Task[Either[LogMessage, Json]]
  def load(ids: List[String]): Task[Either[LogMessage, Json]]
  def getOlderThan(minutes: Int): Task[Either[LogMessage, List[MessagesDB.DeleteInfo]]]
  def delete(ids: List[String]): Task[LogMessage]
}

object MessagesDB {
  /** A message due for deletion: where its attachments are kept, its id and its attachment ids. */
  final case class DeleteInfo(storeInfo: StoreInfo, id: String, attachmentIds: Set[String])
}
