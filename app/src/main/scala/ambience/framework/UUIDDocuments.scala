package ambience.framework

import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.gravity.Gravity.NotFoundResponseT
import com.alvator.gravity.GravityResponse
import io.circe.{parser, Json}
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * A module's documents under UUID string ids, named by a unique key, wherever they are kept (a
 * MongoDB collection: UUIDDocumentManager2; a codex collection: codex.UUIDDocumentManager): what
 * saving, downloading and the document routes (UUIDDocumentRoute2) need of them.
 */
trait UUIDDocuments {
  def uniqueKey: String
  def extension: String

  def get(user: User): Task[Json]
  def get(user: User, uuid: String): Task[Option[Json]]
  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]]
  def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage]
  def delete(user: User, uuid: String): Task[LogMessage]
  def undelete(user: User, uuid: String): Task[LogMessage]

  /**
   * Adds a document without `_id` (Right: the stored document), replaces the one with its `_id`
   * (Left: the outcome, LogMessage.None when done).
   */
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] =
    Task(Document(json.noSpaces)).flatMap { doc =>
      (for {
        optId <- extractId(doc)
        key   <- extractKey(doc)
      } yield (optId, key)) match {
        case Left(msg)              => Task.now(Left(msg))
        case Right((Some(id), key)) => update(user, id, key, doc).map(Left(_))
        case Right((None, key))     => add(user, key, doc).map(_.map(docToJson))
      }
    }

  /** The document as a file `<key><extension>`. */
  def download(user: User, uuid: String): Task[GravityResponse] =
    get(user, uuid).flatMap {
      case Some(json) =>
        Task.now(GravityResponse.json(json.spaces2).withHeader(GravityResponse.ContentDisposition.attachment(filenameExtractor(json))))
      case None => NotFoundResponseT
    }

  def filenameExtractor(json: Json): String =
    json.hcursor.downField(uniqueKey).as[String].getOrElse("unknown") + extension

  def extractId(doc: Document): Either[LogMessage, Option[BsonString]] =
    doc.get[BsonValue]("_id") match {
      case Some(id: BsonString) => Right(Some(id))
      case Some(_)              => Left(LogMessage.Error("Invalid id"))
      case None                 => Right(None)
    }

  def extractKey(doc: Document): Either[LogMessage, BsonValue] = DocumentManager2.extractKey(doc, uniqueKey)

  def docToJson(doc: Document): Json =
    parser.parse(doc.toJson()) match {
      case Right(json) => json
      case Left(err)   => throw new IllegalStateException(s"Unable to parse Bson as Json: $err")
    }
}
