/*
 * Routes message attachments to one of two backends: a binary store at a configured location, or
 * MongoDB through AttachmentsMongoDB when that location is blank. New attachments go wherever the
 * configuration currently points, while load and delete follow a StoreInfo read from stored JSON
 * rather than the current config. Both backends are built lazily from components looked up through
 * Elixir on first use.
 */
package ambience
package messages
package store

import ambience.api.BinaryStore.LocationId
import com.alvator.mongodb.MongoDB
import io.circe.{Json => Value}
import org.mongodb.scala.bson.collection.immutable.Document
import db.AttachmentsMongoDB
import module.ProjectConfig
import com.alvator.arch.Elixir

import java.util.UUID
import scala.util.Try
import com.alvator.arch.LogMessage
import monix.eval.Task

object AttachmentsStore {
  private lazy val mongoDB = Elixir.get[MongoDB]

  private lazy val projectConfig = Elixir.get[ProjectConfig]

  // An empty location means attachments are kept in the message store
  lazy val locationId: LocationId = LocationId(Try(projectConfig.config.getString("ambience.modules.messages.attachmentsStore")).getOrElse(""))

  private lazy val msgStore = new AttachmentsMongoDB(mongoDB)

  private lazy val binStore = new AttachmentsBinStore(locationId)

  /**
   * A missing config key also yields an empty value through the Try above, so it selects MongoDB
   * as well.
   */
  def isBinaryStore: Boolean = locationId.value.nonEmpty

  /**
   * Only the MongoDB branch gives each document a random UUID string as its _id; documents sent to
   * the binary store are passed on unchanged.
   */
  def send(docs: List[Document]): Task[Either[LogMessage, List[String]]] =
    if (isBinaryStore) binStore.send(docs)
    else               msgStore.send(docs.map(_.updated("_id", UUID.randomUUID().toString)))

  def load(info: StoreInfo, id: String): Task[Either[LogMessage, Document]] = info match {
    case BinStoreInfo(locationId) => binStore.load(locationId, id)
    case MsgStoreInfo             => msgStore.load(id)
  }

  def load(info: StoreInfo, ids: List[String]): Task[Either[LogMessage, Value]] = info match {
    case BinStoreInfo(locationId) => binStore.load(locationId, ids)
    case MsgStoreInfo             => msgStore.load(ids)
  }

  def delete(info: StoreInfo, ids: List[String]): Task[LogMessage] = info match {
    case BinStoreInfo(locationId) => binStore.delete(locationId, ids)
    case MsgStoreInfo             => msgStore.delete(ids)
  }

  /**
   * BinStoreInfo carries its own location, which load and delete pass to the binary store instead
   * of the configured locationId.
   */
  sealed trait StoreInfo extends Product with Serializable
  case class BinStoreInfo(id: LocationId) extends StoreInfo
  case object MsgStoreInfo extends StoreInfo

  /**
   * For example, {"store":"loc1"} gives BinStoreInfo(LocationId("loc1")), while a missing or
   * non-string "store" field gives MsgStoreInfo.
   */
  def getStoreInfo(json: Value): StoreInfo =
    getStore(json).map(s => BinStoreInfo(LocationId(s))).getOrElse(MsgStoreInfo)

  private def getStore(json: Value): Option[String] =
    json.hcursor.downField("store").as[String].toOption
}
