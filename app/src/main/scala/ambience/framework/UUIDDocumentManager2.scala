/*
 * Keeps module documents in a MongoDB collection, and get by id, update, delete and undelete all
 * match through the user's access filter. Reads and edits match only documents that carry the
 * unique key field, while undelete matches those carrying the key name plus DeleteSuffix. add
 * stamps a fresh UUID `_id` and the caller as owner, update reads the stored document and then
 * replaces it under the same filter, and delete and undelete apply update actions. A zero matched
 * count becomes an error message rather than a failed task. The audited variant records each
 * change after the base method finishes.
 */
package ambience.framework

import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.RichMongoCollection
import io.circe.{parser, Json}
import monix.eval.Task
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import java.util.UUID
import scala.concurrent.ExecutionContext

/**
 * The documents of a module kept in one MongoDB collection under UUID string ids, named by a
 * unique key (see DocumentManager2 for deletion). New documents belong to the user who adds them;
 * a user changes only documents visible to them (URFilter2).
 */
trait UUIDDocumentManager2 extends UUIDDocuments with LoggingHelper2 {
  import DocumentManager2._
  import UUIDDocumentManager2._

  implicit val exeCxt: ExecutionContext

  def cltn: RichMongoCollection
  def uniqueKey: String
  def extension: String

  def get(user: User): Task[Json]

  /** Creates the unique index on the key. */
  def init(): Task[Unit] = setupUniqueColumnT(cltn, uniqueKey)

  def logInfo(msg: => String): Task[Unit] = log.infoT(msg)

  def get(user: User, uuid: String): Task[Option[Json]] =
    cltn.findO(Filters.and(withId(uuid), URFilter2.accessFilter(user), exists(uniqueKey))).firstOptionL
      .map(_.flatMap(doc => parser.parse(doc.toJson()).toOption))

  /** Replaces the document the json names by its `_id`. */
  def update(user: User, json: Json): Task[Either[LogMessage, Json]] =
    // Unlike save, this never adds: a body without `_id` gives an error. Every outcome comes back
    // as Left, LogMessage.None on success. Building the Document inside Task makes a throw fail
    // the returned task.
    Task(Document(json.noSpaces)).flatMap { doc =>
      (for {
        optId <- extractId(doc)
        key   <- extractKey(doc)
      } yield (optId, key)) match {
        case Left(msg)              => Task.now(Left(msg))
        case Right((Some(id), key)) => update(user, id, key, doc).map(Left(_))
        case Right((None, _))       => Task.now(Left(LogMessage.Error("Update failed 'No _id found'")))
      }
    }

  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    // `_id` and `owner` are set over the incoming fields, so a client-sent `_id` or `owner` is
    // replaced and each add gets a new random UUID.
    val finalDoc = doc.updated("_id" -> BsonString(UUID.randomUUID.toString), "owner" -> BsonString(user.id))
    (for {
      _ <- logInfo(s"inserting ${asText(key)}")
      // An insert failure, such as a duplicate key once init has built its index, comes back as
      // Left instead of failing the task.
      _ <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc): Either[LogMessage, Document])
      .onErrorHandle(ex => Left(ErrorExplanation("Add failed", asText(key), ex)))
  }

  def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    (for {
      _      <- logInfo(s"updating ${asText(key)}")
      // stored is read with the same filter the replace uses, so keepStoredOwner gets the document
      // about to be replaced. If the document is invisible to the user or lacks the key, the
      // replace matches nothing and gives "Can't update".
      stored <- cltn.findO(Filters.and(getEditFilter(user, id), exists(uniqueKey))).firstOptionL
      r <- cltn.replaceOneT(Filters.and(getEditFilter(user, id), exists(uniqueKey)), keepStoredOwner(user, stored, doc))
    } yield (if (r.getMatchedCount == 0) LogMessage.Error(s"Can't update ${asText(key)}") else LogMessage.None): LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Update failed", asText(key), ex))

  def delete(user: User, uuid: String): Task[LogMessage] =
    // A document that is missing, not visible to the user or lacking the key field matches nothing
    // and gives "Can't delete".
    cltn.updateOneT(Filters.and(getEditFilter(user, BsonString(uuid)), exists(uniqueKey)), deleteAction(uniqueKey))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't delete $uuid") else LogMessage.None: LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Delete failed", uuid, ex))

  def undelete(user: User, uuid: String): Task[LogMessage] =
    // Matches on the field named uniqueKey + DeleteSuffix instead of the key itself, so only
    // documents carrying that field can be undeleted.
    cltn.updateOneT(Filters.and(getEditFilter(user, BsonString(uuid)), Filters.exists(uniqueKey + DeleteSuffix)),
                    undeleteAction(uniqueKey))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't undelete $uuid") else LogMessage.None: LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Undelete failed", uuid, ex))

  /** The document with the id, if the user may see it. */
  def getEditFilter(user: User, uuid: BsonString): Bson = Filters.and(withId(uuid), URFilter2.accessFilter(user))
}

object UUIDDocumentManager2 {
  def withId(uuid: String): Bson = Filters.eq("_id", BsonString(uuid))
  def withId(uuid: BsonString): Bson = Filters.eq("_id", uuid)

  /** Documents the user owns. */
  def owner(user: User): Bson = Filters.eq("owner", BsonString(user.id))
}

/** A UUIDDocumentManager2 whose changes go to the audit log. */
trait AuditedUUIDDocumentManager2 extends UUIDDocumentManager2 {
  import DocumentManager2._

  def auditAppender: AuditAppender
  def auditComponent: Component

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    super.add(user, key, doc).map { result =>
      // A failed add has no stored document, so it is audited with an empty id.
      val id = result.toOption.flatMap(_.get[BsonString]("_id")).map(_.getValue).getOrElse("")
      audit(auditAppender, auditComponent, user, result.isRight, id, "Added", Some(asText(key)))
      result
    }

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    super.update(user, id, key, doc).map { msg =>
      // Success means msg == LogMessage.None, so a zero-match message is audited as a failure just
      // as a caught exception is.
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, id.getValue, "Updated", Some(asText(key)))
      msg
    }

  override def delete(user: User, uuid: String): Task[LogMessage] =
    super.delete(user, uuid).map { msg =>
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, uuid, "Deleted", None)
      msg
    }

  override def undelete(user: User, uuid: String): Task[LogMessage] =
    super.undelete(user, uuid).map { msg =>
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, uuid, "Undeleted", None)
      msg
    }
}
