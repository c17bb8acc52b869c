package ambience.framework

import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import monix.eval.Task
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, IndexOptions, Indexes, Updates}

import scala.util.Try

/**
 * The documents of a module kept in one MongoDB collection under ObjectIds, named by a unique
 * key. A deleted document keeps its data but its key moves to `<key>-deleted` (the recycle bin
 * lists and restores those), so every listing filters on `exists(uniqueKey)`.
 */
trait DocumentManager2 extends LoggingHelper2 {
  import DocumentManager2._

  def cltn: RichMongoCollection
  def uniqueKey: String

  def get(user: User): Task[Json]

  /** Creates the unique index on the key. */
  def init(): Task[Unit] = setupUniqueColumnT(cltn, uniqueKey)

  /** Adds a document without `_id`, replaces the one with its `_id`; Info(new id) when added. */
  def save(user: User, json: Json): Task[LogMessage] =
    Task(Document(json.noSpaces)).flatMap { doc =>
      (for {
        optId <- extractId(doc)
        key   <- extractKey(doc)
      } yield (optId, key)) match {
        case Left(msg)                 => Task.now(msg)
        case Right((Some(id), key))    => update(user, id, key, doc)
        case Right((None, key))        => add(user, key, doc).map {
          case Right(id) => LogMessage.Info(id.getValue.toHexString)
          case Left(msg) => msg
        }
      }
    }

  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, BsonObjectId]] = {
    val id = BsonObjectId()
    val finalDoc = doc.updated("_id" -> id, "owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(System.currentTimeMillis))
    (for {
      _ <- log.infoT(s"inserting ${asText(key)}")
      _ <- cltn.insertOneT(finalDoc)
    } yield Right(id): Either[LogMessage, BsonObjectId])
      .onErrorHandle(ex => Left(ErrorExplanation("Add failed", asText(key), ex)))
  }

  protected def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] =
    (for {
      _      <- log.infoT(s"updating ${asText(key)}")
      stored <- cltn.findO(Filters.and(editFilter(user, id), exists(uniqueKey))).firstOptionL
      r <- cltn.replaceOneT(Filters.and(editFilter(user, id), exists(uniqueKey)),
                            keepStoredOwner(user, stored, doc).updated("_id" -> id, "lastModified" -> BsonDateTime(System.currentTimeMillis)))
    } yield (if (r.getMatchedCount == 0) LogMessage.Error(s"Can't update ${asText(key)}") else LogMessage.None): LogMessage)
      .onErrorHandle(ex => ErrorExplanation("Update failed", asText(key), ex))

  def delete(user: User, id: String): Task[LogMessage] = withObjectId(id) { oid =>
    cltn.updateOneT(Filters.and(editFilter(user, oid), exists(uniqueKey)), deleteAction(uniqueKey))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't delete $id") else LogMessage.None)
      .onErrorHandle(ex => ErrorExplanation("Delete failed", id, ex))
  }

  def undelete(user: User, id: String): Task[LogMessage] = withObjectId(id) { oid =>
    cltn.updateOneT(Filters.and(editFilter(user, oid), Filters.exists(uniqueKey + DeleteSuffix)), undeleteAction(uniqueKey))
      .map(r => if (r.getMatchedCount == 0) LogMessage.Error(s"Can't undelete $id") else LogMessage.None)
      .onErrorHandle(ex => ErrorExplanation("Undelete failed", id, ex))
  }

  /** The document with the id, if the user may see it. */
  def editFilter(user: User, id: BsonObjectId): Bson = Filters.and(Filters.eq("_id", id), URFilter2.accessFilter(user))

  def extractId(doc: Document): Either[LogMessage, Option[BsonObjectId]] =
    doc.get[BsonValue]("_id") match {
      case Some(id: org.bson.BsonObjectId)          => Right(Some(BsonObjectId(id.getValue)))
      case Some(s: BsonString) if s.getValue.isEmpty => Right(None)
      case Some(s: BsonString) =>
        Try(BsonObjectId(s.getValue)).toOption.map(Some(_)).toRight(LogMessage.Error("Invalid id"))
      case Some(_) => Left(LogMessage.Error("Invalid id"))
      case None    => Right(None)
    }

  def extractKey(doc: Document): Either[LogMessage, BsonValue] = DocumentManager2.extractKey(doc, uniqueKey)

  private def withObjectId(id: String)(fn: BsonObjectId => Task[LogMessage]): Task[LogMessage] =
    Try(BsonObjectId(id)).toOption match {
      case Some(oid) => fn(oid)
      case None      => Task.now(LogMessage.Error(s"Invalid id $id"))
    }
}

object DocumentManager2 {
  /** The suffix a deleted document's key field gets. */
  val DeleteSuffix = "-deleted"

  /** Documents that are not deleted. */
  def exists(uniqueKey: String): Bson = Filters.exists(uniqueKey)

  def deleteAction(uniqueKey: String): Bson = Updates.rename(uniqueKey, uniqueKey + DeleteSuffix)

  def undeleteAction(uniqueKey: String): Bson = Updates.rename(uniqueKey + DeleteSuffix, uniqueKey)

  /** A unique index on the key; sparse, so the deleted documents (without it) don't clash. */
  def setupUniqueColumnT(cltn: RichMongoCollection, uniqueKey: String): Task[Unit] =
    cltn.createIndexT(Indexes.ascending(uniqueKey), new IndexOptions().unique(true).sparse(true))

  /** Starts creating the index; a failure is logged. */
  def setupUniqueColumn(cltn: RichMongoCollection, uniqueKey: String): Unit =
    setupUniqueColumnT(cltn, uniqueKey)
      .onErrorHandle(ex => Log.log.warn(s"Can't create unique index on $uniqueKey: ${ex.getMessage}"))
      .runAsyncAndForget(monix.execution.Scheduler.global)

  /** The key field: a string is trimmed and must not be blank; other values are taken as they are. */
  def extractKey(doc: Document, uniqueKey: String): Either[LogMessage, BsonValue] =
    doc.get[BsonValue](uniqueKey) match {
      case Some(key: BsonString) =>
        key.getValue.trim match {
          case ""       => Left(LogMessage.Error("Empty key field"))
          case nonblank => Right(BsonString(nonblank))
        }
      case Some(key) => Right(key)
      case None      => Left(LogMessage.Error("Missing key field"))
    }

  /**
   * The document an update stores: unless the user owns the stored document, the incoming owner
   * is replaced by the stored one, or removed when the stored document has none.
   */
  def keepStoredOwner(user: User, stored: Option[Document], doc: Document): Document = {
    val storedOwner = stored.flatMap(_.get[BsonValue]("owner"))
    if (storedOwner.contains(BsonString(user.id))) doc
    else storedOwner.fold(doc - "owner")(o => doc.updated("owner", o))
  }

  def asText(key: BsonValue): String = key match {
    case s: BsonString => s.getValue
    case other         => com.alvator.mongodb.BsonUtils.asString(other)
  }

  private object Log extends LoggingHelper2

  def audit(appender: AuditAppender, component: Component, user: User, success: Boolean, id: String, verb: String, key: Option[String]): Unit =
    appender.append(AuditMessage(user.name, component, Action(success, id, verb, key)))
}

/** A DocumentManager2 whose changes go to the audit log. */
trait AuditedDocumentManager2 extends DocumentManager2 {
  import DocumentManager2._

  def auditAppender: AuditAppender
  def auditComponent: Component

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, BsonObjectId]] =
    super.add(user, key, doc).map { result =>
      val id = result.map(_.getValue.toHexString).getOrElse("")
      audit(auditAppender, auditComponent, user, result.isRight, id, "Added", Some(asText(key)))
      result
    }

  override protected def update(user: User, id: BsonObjectId, key: BsonValue, doc: Document): Task[LogMessage] =
    super.update(user, id, key, doc).map { msg =>
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, id.getValue.toHexString, "Updated", Some(asText(key)))
      msg
    }

  override def delete(user: User, id: String): Task[LogMessage] =
    super.delete(user, id).map { msg =>
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, id, "Deleted", None)
      msg
    }

  override def undelete(user: User, id: String): Task[LogMessage] =
    super.undelete(user, id).map { msg =>
      audit(auditAppender, auditComponent, user, msg == LogMessage.None, id, "Undeleted", None)
      msg
    }
}
