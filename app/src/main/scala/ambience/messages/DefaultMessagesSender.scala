/*
 * Sends a message in stages: attachments are stored first, then the message is written as JSON
 * carrying the new attachment ids, then inbox entries are sent. Each stage runs only after the one
 * before returned Right or LogMessage.None. Otherwise that LogMessage ends the chain and is
 * returned.
 */
package ambience.messages

import ambience.messages.MessagesModel.{Attachment, Message}
import ambience.messages.db.{InboxDB, MessagesDB}
import ambience.messages.store.AttachmentsStore
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import io.circe.syntax._
import io.circe.generic.auto._

import java.util.Date

class DefaultMessagesSender(messagesDB: MessagesDB, inboxDB: InboxDB) extends MessagesSender {
  def send(msg: Message): Task[LogMessage] = {
    def sendMessage(attachIds: List[String]): Task[LogMessage] = {
      val json = augmentMessage(msg, attachIds)
      messagesDB.send(json).flatMap { message =>
        if (message != LogMessage.None) {
          Task.now(message)
        } else {
          inboxDB.send(buildInboxMessages(json))
        }
      }
    }

    sendAttachments(msg.attachments).flatMap {
      case Left(message)    =>
        Task.now(message)
      case Right(attachIds) =>
        sendMessage(attachIds)
    }
  }

  def augmentMessage(msg: Message, attachIds: List[String]): Json = {
    val fas = msg.forwardedAttachments.map(Json.fromString)
    // New ids come before forwarded ones, so ids [a1] and forwarded [f1] give [a1, f1].
    val messageAttachments = Json.fromValues(attachIds.map(Json.fromString) ++ fas)
    // Adding created and attachments replaces any field of the same name in the encoded message.
    val json = msg.asJson.mapObject(_.add("created", now()).add("attachments", messageAttachments))
    if (AttachmentsStore.isBinaryStore) {
      json.mapObject(_.add("store", Json.fromString(AttachmentsStore.locationId.value)))
    } else {
      json
    }
  }

  def sendAttachments(list: List[Attachment]): Task[Either[LogMessage, List[String]]] = {
    if (list.nonEmpty) {
      AttachmentsStore.send(buildAttachments(list))
    } else {
      // With no attachments the store is never called, and an empty id list lets sendMessage go
      // ahead.
      Task.now(Right(Nil))
    }
  }

  // Current time as an extended-JSON date object
  def now(): Json = Json.fromFields(("$date", Json.fromLong(new Date().getTime)) :: Nil)
}
