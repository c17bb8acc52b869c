/*
 * Stores per-user JSON documents in a MongoDB collection and scopes every lookup to the caller
 * through an owner field. save turns the JSON into a BSON document and checks its _id and unique
 * key. It then inserts the document with a fresh UUID or replaces the existing one. get returns
 * the user's documents as one JSON array, newest created first. delete and undelete send updates
 * rather than removals, so the documents stay in the collection.
 */
package ambience
package messages

import framework._
import module.UserDB.User
import com.alvator.arch.{LogMessage, LoggingMixin}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}

import io.circe._, io.circe.parser._
import monix.eval.Task
import org.bson.conversions._
import org.mongodb.scala._, bson._, model._
import java.util.UUID.randomUUID
import scala.concurrent.ExecutionContext

object DocumentManager {
  def withId(uuid: String): Bson = Filters.eq("_id", BsonString(uuid))
  def withId(uuid: BsonString): Bson = Filters.eq("_id", uuid)
}

abstract class DocumentManager extends UUIDDocumentManager2 {
  self: LoggingMixin =>

  // Runs during construction and uses the abstract cltn and uniqueKey.
  DocumentManager2.setupUniqueColumn(cltn, uniqueKey)

  implicit val exeCxt: ExecutionContext

  def cltn: RichMongoCollection
  def uniqueKey: String
  lazy val extension: String = "messages.json"

  def owner(user: User): Bson = Filters.eq("owner", BsonString(user.id))

  override def get(user: User): Task[Json] = {
    val opts = FindOptions(None, Some(Sorts.descending("created")), None, None)
    // Reads only the user's documents that also match the exists filter on uniqueKey.
    cltn.findO(Filters.and(owner(user), DocumentManager2.exists(uniqueKey)), opts).toListL.map { reply =>
      parse(reply.map(_.toJson).mkString("[", ",", "]")) match {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          // If the joined output fails to parse, the error is logged and an empty array is
          // returned instead of failing the Task.
          Json.fromValues(Nil)
        case Right(json) => json
      }
    }
  }

  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)
    (for {
      optId <- extractId(doc)
      key <- extractKey(doc)
    } yield (optId, key)) match {
      case Left(msg) => Task.now(Left(msg))
      case Right((optId, key)) =>
        optId match {
          // An update always comes back as Left carrying its LogMessage, even LogMessage.None.
          // Only an insert yields Right with the stored document as JSON.
          case Some(id) => update(user, id, key, doc).map(msg => Left(msg))
          case _ => add(user, key, doc).map(_.map(docToJson))
        }
    }
  }

  override def docToJson(doc: Document): Json = {
    parse(doc.toJson) match {
      // Throws rather than returning Either, so a failure surfaces inside whatever Task calls it.
      case Left(err) => throw new IllegalStateException(s"Unable to parse Bson as Json: $err")
      case Right(json) => json
    }
  }

  override def delete(user: User, uuid: String): Task[LogMessage] = {
    log.info(s"deleting $uuid")
    cltn.updateOneT(Filters.and(DocumentManager.withId(uuid), owner(user)), DocumentManager2.deleteAction(uniqueKey)).map {
      _ => LogMessage.None
    }.onErrorRecover {
      case ex: Throwable => LogMessage.ErrorEx("Delete failed", ex)
    }
  }

  override def undelete(user: User, uuid: String): Task[LogMessage] = {
    log.info(s"undeleting $uuid")
    cltn.updateOneT(Filters.and(DocumentManager.withId(uuid), owner(user)), DocumentManager2.undeleteAction(uniqueKey)).map {
      _ => LogMessage.None
    }.onErrorRecover {
      case ex: Throwable => LogMessage.ErrorEx("Undelete failed", ex)
    }
  }

  override def add(user: User, key: BsonValue, doc: Document):
      Task[Either[LogMessage, Document]] = {
    log.info(s"inserting $key")
    val id = BsonString(randomUUID().toString)
    val owner = BsonString(user.id)
    // A client-supplied owner is overwritten, so a document cannot be inserted on behalf of
    // another user.
    val finalDoc = doc.updated("_id" -> id, "owner" -> owner)
    cltn.insertOneT(finalDoc) map { _ => Right(finalDoc) } onErrorRecover {
      case ex: Throwable => Left(LogMessage.ErrorEx("Add failed", ex))
    }
  }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document):
      Task[LogMessage] = {
    log.info(s"updating $key")
    cltn.replaceOneT(
      Filters.and(DocumentManager.withId(id), owner(user), DocumentManager2.exists(uniqueKey)),
      doc.updated("owner" -> BsonString(user.id))
    ) map { _ => LogMessage.None } onErrorRecover {
      case ex: Throwable => LogMessage.ErrorEx("Update failed", ex)
    }
  }

  override def extractId(doc: Document): Either[LogMessage, Option[BsonString]] = {
    doc.get[BsonValue]("_id") match {
      case Some(id: BsonString) => Right(Some(id))
      case Some(_) => Left(LogMessage.Error("Invalid id"))
      // A missing _id means the document is new.
      case _ => Right(None)
    }
  }

  override def extractKey(doc: Document): Either[LogMessage, BsonValue] = {
    doc.get[BsonValue](uniqueKey) match {
      case Some(key: BsonString) =>
        // For example, "  abc " is stored as "abc", and "   " is rejected as empty.
        key.getValue.trim match {
          case "" => Left(LogMessage.Error("Empty key field"))
          case nonblank => Right(BsonString(nonblank))
        }
      // Keys that are not strings pass through unchanged, without a blank check.
      case Some(key) => Right(key)
      case _ => Left(LogMessage.Error("Missing key field"))
    }
  }
}
