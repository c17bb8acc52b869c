/*
 * Manages redirect records in the codex collection "Redirects", normalizing each document before
 * handing it to the audited document manager. Add and update reject URLs with disallowed
 * characters or a trailing slash, prepend "/" to the url, and turn an Int64 expireAt into a BSON
 * date, where zero drops it. Add also forces statusCode to 303, 307 or 308. Reads parse stored
 * documents into circe JSON and skip any that fail to parse.
 */
package ambience
package redirect

import codex._, module._
import UserDB.User
import Shared._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexFilter, CodexIndex}
import io.circe.parser
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object RedirectManager {
  final case class RedirectJson(url: String, json: Json)
  final case class RedirectUploadStructure(url: String, chainset: String, chain: String,
    location: String, statusCode: Int, enabled: Boolean)

  /**
   * A string statusCode is replaced by convertToInt of it; numeric, absent or other non-string
   * values leave the JSON unchanged.
   */
  def migrate(json: Json): Json = {
    json.hcursor.downField("statusCode").focus match {
      case Some(code) if !code.isNumber =>
        code.asString.map(c =>
          json.deepMerge(Json.obj("statusCode" -> Json.fromInt(convertToInt(c))))
        ).getOrElse(json)
      case _ => json
    }
  }
}

class RedirectManager(module: RedirectModule) extends AuditedUUIDDocumentManager with LoggingHelper2 {
  // Starts init without waiting; this works because the lazy scheduler below is initialized on
  // first use.
  init().runToFuture

  val auditAppender = module.auditAppender
  val auditComponent = module.AuditComponent

  /**
   * Memoized, so the collection lookup and the expireAt TTL index creation run once and all
   * callers share the result.
   */
  lazy val cltnT = (for {
    cltn <- module.codexDB.getCodexCollection("Redirects")
    _    <- cltn.createIndexT(CodexIndex.ExpireAt("expireAt"))
  } yield cltn).memoize

  lazy val uniqueKey = "url"
  lazy val extension = ".redirect.json"

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    val fixedURL = fixURL(doc)
    if (invalidURL(doc))
      Task.now(Left(LogMessage.Error("Add failed: URL contains illegal character")))
    else {
      val expireAt = getExpireAt(fixedURL)
      // Zero means "never expire" and removes the field. Any other value is stored as a date, read
      // as epoch milliseconds. A non-Int64 expireAt is kept as is.
      val document = expireAt match {
        case Some(0) => fixedURL - ("expireAt")
        case Some(num) => fixedURL.updated("expireAt" -> BsonDateTime(num))
        case None => fixedURL
      }
      super.add(user, key, codeDefault(document))
    }
  }

  override def update(
    user: User, id: BsonString, key: BsonValue, doc: Document
  ): Task[LogMessage] = {
    val fixedURL = fixURL(doc)
    if (invalidURL(doc))
      Task.now(LogMessage.Error("Update failed: URL contains illegal character"))
    else {
    val expireAt = getExpireAt(fixedURL)
    val doc2 = expireAt match {
      case Some(0) => fixedURL - ("expireAt")
      case Some(num) => fixedURL.updated("expireAt" -> BsonDateTime(num))
      case None => fixedURL
    }
    super.update(user, id, key, doc2)
    }
  }

  // Every redirect (as the bulk route, with no access filter), as a JSON array
  override def get(user: User): Task[Json] =
    cltnT.flatMap(_.findO(DocumentManager.exists(uniqueKey)).toListL)
      .map(docs => Json.fromValues(docs.flatMap(doc => parser.parse(doc.toJson()).toOption)))

  /**
   * Yields None when no document has this _id or when its JSON fails to parse.
   */
  override def get(user: User, uuid: String): Task[Option[Json]] = for {
    cltn  <- cltnT
    reply <- cltn.findO(CodexFilter.Eq("_id", BsonString(uuid))).firstOptionL.map(_.flatMap(doc =>
               parser.parse(doc.toJson()).toOption
             ))
  } yield reply

  /**
   * Edits match by id alone, with no per-user restriction.
   */
  override protected def getEditFilter(user: User, uuid: BsonString): CodexFilter = UUIDDocumentManager.withId(uuid)

  /**
   * Removes one leading "/" from the base name, so "/shop" becomes "shop".
   */
  override def filenameExtractor(json: Json): String =
    super.filenameExtractor(json).stripPrefix("/")

  /**
   * "shop" becomes "/shop"; a missing or non-string url is left alone.
   */
  def fixURL(doc: Document): Document =
    doc.get[BsonString]("url").map(url =>
      if (url.getValue.startsWith("/"))
        doc
      else
        doc.updated("url" -> BsonString("/" + url.getValue))
    ).getOrElse(doc)

  /**
   * Int32 301 becomes 307, and the string Http308 becomes 308. A missing or unrecognized code
   * becomes 307. Only add calls this.
   */
  def codeDefault(doc: Document): Document =
    doc.get[BsonInt32]("statusCode").map(_.getValue) match {
      case Some(303) | Some(307) | Some(308) => doc
      case Some(_) =>
        doc.updated("statusCode" -> BsonInt32(307))
      case None =>
        doc.get[BsonString]("statusCode").map(_.getValue) match {
          case Some(s) if s == Http303 =>
            doc.updated("statusCode" -> BsonInt32(303))
          case Some(s) if s == Http307 =>
            doc.updated("statusCode" -> BsonInt32(307))
          case Some(s) if s == Http308 =>
            doc.updated("statusCode" -> BsonInt32(308))
          case _ =>
            doc.updated("statusCode" -> BsonInt32(307))
        }
    }

  def getExpireAt(doc: Document): Option[Long] = doc.get[BsonInt64]("expireAt").map(_.getValue)

  /**
   * "/a/" is rejected for its trailing slash, and so is a URL containing any Shared.Disallowed
   * character.
   */
  def invalidURL(doc: Document): Boolean =
    doc.get[BsonString]("url").exists(
      url => url.getValue.exists(Shared.Disallowed.contains(_)) || url.getValue.endsWith("/")
    )

  implicit lazy val scheduler: Scheduler = Scheduler.global
}
