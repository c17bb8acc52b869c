package ambience.messages

import ambience.messages.MessagesModel.{Attachment, Message}
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

/** Sends a message: stores it once and gives each recipient an inbox entry. */
trait MessagesSender {
  def send(msg: Message): Task[LogMessage]

  /** One inbox entry per distinct recipient (to, cc and bcc) of the stored message JSON, unread. */
  def buildInboxMessages(json: Json): List[Json] = {
    val c = json.hcursor
    def ids(field: String) = c.downField(field).as[List[String]].getOrElse(Nil)
    val msgId   = c.downField("_id").as[String].getOrElse("")
    val created = c.downField("created").focus.getOrElse(Json.Null)
    (ids("to") ++ ids("cc") ++ ids("bcc")).distinct.map { recipient =>
      val id = UUID.randomUUID().toString
      Json.obj(
        "_id"       -> Json.fromString(id),
        "uniqueKey" -> Json.fromString(id),
        "owner"     -> Json.fromString(recipient),
        "recipient" -> Json.fromString(recipient),
        "messageId" -> Json.fromString(msgId),
        "created"   -> created,
        "tags"      -> Json.arr(),
        "status"    -> Json.obj("read" -> Json.False, "deleted" -> Json.False, "archived" -> Json.False)
      )
    }
  }

  /** The attachment documents to store: name, contentType, length and bytes. */
  def buildAttachments(list: List[Attachment]): List[Document] =
    list.map { a =>
      Document(
        "name"        -> BsonString(a.name),
        "contentType" -> BsonString(a.contentType),
        "length"      -> BsonInt32(a.length.toInt),
        "bytes"       -> BsonBinary(a.bytes)
      )
    }
}
