/*
 * Stores a module's documents in a codex collection under random UUID string ids. Implementers
 * supply the collection task, the unique-key field and the extension, and init creates the unique
 * sparse index on that key. Reads, updates and deletes match the _id together with URFilter's
 * access rule and require the key to exist, so deleted documents stay hidden; undelete instead
 * requires the moved key. Failures are caught and returned as LogMessage values rather than failed
 * tasks. AuditedUUIDDocumentManager wraps the four changes to append an audit entry for each
 * outcome.
 */
package ambience.codex

import ambience.framework.{DocumentManager2, ErrorExplanation}
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter}
import io.circe.{parser, Json}
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.UUID

/**
 * UUIDDocumentManager2 for a codex collection: a module's documents under UUID string ids, named
 * by a unique key; new documents belong to the user who adds them; a user changes only documents
 * visible to them (URFilter); deleting moves the key aside (DocumentManager).
 */
trait UUIDDocumentManager extends ambience.framework.UUIDDocuments with LoggingHelper2 {
  import DocumentManager._
  import DocumentManager2.asText
  import UUIDDocumentManager._

  def cltnT: Task[CodexCollection]
  def uniqueKey: String
  def extension: String

  def get(user: User): Task[Json]

  /** Creates the unique index on the key. */
  def init(): Task[Unit] = cltnT.flatMap(setupUniqueColumn(_, uniqueKey))

  def logInfo(msg: => String): Task[Unit] = log.infoT(msg)

  def get(user: User, uuid: String): Task[Option[Json]] =
    // The document's BSON is written as JSON text and parsed with circe; text that fails to parse
    // gives None, like a missing document.
    cltnT.flatMap(_.findOneO(CodexFilter.And(withId(uuid), URFilter.accessFilter(user), exists(uniqueKey))).firstOptionL)
      .map(_.flatMap(doc => parser.parse(doc.toJson()).toOption))

  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    // updated replaces any _id and owner in the given document, so the new id is always a fresh
    // UUID and the owner is always the adding user.
    val finalDoc = doc.updated("_id" -> BsonString(UUID.randomUUID.toString), "owner" -> BsonString(user.id))
    (for {
      _    <- logInfo(s"inserting ${asText(key)}")
      cltn <- cltnT
      // A failed insert, for example a duplicate key under init's unique index, becomes a Left
      // with an ErrorExplanation.
      _    <- cltn.insertOneT(finalDoc)
    } yield Right(finalDoc): Either[LogMessage, Document])
      .onErrorHandle(ex => Left(ErrorExplanation("Add failed", asText(key), ex)))
  }

  def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    (for {
      _    <- logInfo(s"updating ${asText(key)}")
      cltn <- cltnT
      // The stored document, or None when it is missing, deleted or not visible, is read first and
      // passed along with the new one to keepStoredOwner.
      stored <- cltn.findOneO(CodexFilter.And(getEditFilter(user, uuid), exists(uniqueKey))).firstOptionL
      r    <- cltn.replaceOneT(CodexFilter.And(getEditFilter(user, uuid), exists(uniqueKey)), DocumentManager2.keepStoredOwner(user, stored, doc))
    } yield (if (r.getMatchedCount == 0) LogMessage.Error(s"Can't update ${asText(key)}") else LogMessage.None): LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Update failed", asText(key), ex))

  def delete(user: User, uuid: String): Task[LogMessage] =
    // Deleting renames the key field to the DeleteSuffix name, so exists(uniqueKey) no longer
    // matches the document.
    cltnT.flatMap(_.updateOneT(CodexFilter.And(getEditFilter(user, BsonString(uuid)), exists(uniqueKey)), deleteAction(uniqueKey)))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't delete $uuid") else LogMessage.None: LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Delete failed", uuid, ex))

  def undelete(user: User, uuid: String): Task[LogMessage] =
    // Only a document whose key was moved aside matches, and renaming the field back makes it
    // visible again.
    cltnT.flatMap(_.updateOneT(
        CodexFilter.And(getEditFilter(user, BsonString(uuid)), CodexFilter.Exists(uniqueKey + DocumentManager2.DeleteSuffix)),
        undeleteAction(uniqueKey)))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't undelete $uuid") else LogMessage.None: LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Undelete failed", uuid, ex))

  /** The document with the id, if the user may see it. */
  protected def getEditFilter(user: User, uuid: BsonString): CodexFilter =
    CodexFilter.And(withId(uuid), URFilter.accessFilter(user))
}

object UUIDDocumentManager {
  def withId(uuid: String): CodexFilter = CodexFilter.Eq("_id", BsonString(uuid))
  def withId(uuid: BsonString): CodexFilter = CodexFilter.Eq("_id", uuid)
}

/** A UUIDDocumentManager whose changes go to the audit log. */
trait AuditedUUIDDocumentManager extends UUIDDocumentManager {
  import DocumentManager2.{asText, audit}

  def auditAppender: AuditAppender
  def auditComponent: Component

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    super.add(user, key, doc).map { result =>
      // A failed add has no document, so its audit entry gets an empty id.
      val id = result.toOption.flatMap(_.get[BsonString]("_id")).map(_.getValue).getOrElse("")
      audit(auditAppender, auditComponent, user, result.isRight, id, "Added", Some(asText(key)))
      result
    }

  override def update(user: User, uuid: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =
    super.update(user, uuid, key, doc).map(auditUpdate(user, uuid, key, doc, _))

  /** Audits an update's outcome and gives it back. */
  def auditUpdate(user: User, uuid: BsonString, key: BsonValue, doc: Document, reply: LogMessage): LogMessage = {
    // Success means the reply is LogMessage.None; any Error or explanation is audited as a
    // failure.
    audit(auditAppender, auditComponent, user, reply == LogMessage.None, uuid.getValue, "Updated", Some(asText(key)))
    reply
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
