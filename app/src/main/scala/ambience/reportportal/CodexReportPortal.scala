/*
 * Stores a finished report for a user in two steps: the content goes into the binary-store
 * location named in the config, then a record pointing at it is inserted into the ReportPortal
 * collection. add answers with the record's new id rather than the store's content id, or with a
 * Left error when the location is not found.
 */
package ambience.reportportal

import java.util.UUID

import ambience.api.{BinaryStore, ReportPortal}
import ambience.api.ReportPortal.{AddRecord, ContentId}
import ambience.arch.TELM
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage
import com.alvator.codex.{CodexCollection, CodexDB}
import com.typesafe.config.Config
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Keeps finished reports for their users: the content in the binary store location
 * `ambience.modules.report-portal.binary-store`, and a record of it in the collection ReportPortal, in the form
 * the repository module's CopyToReportPortal step writes.
 */
class CodexReportPortal(config: Config, binaryStore: BinaryStore, codexDB: CodexDB) extends ReportPortal {
  /**
   * Memoized, so the collection is looked up once and every add reuses it.
   */
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("ReportPortal").memoize
  lazy val locationId = BinaryStore.LocationId(config.getString("ambience.modules.report-portal.binary-store"))

  /**
   * An unknown location gives a Left without storing content or writing a record.
   */
  def add(user: User, record: AddRecord): TELM[ContentId] =
    binaryStore.location(locationId).flatMap {
      case None => Task.now(Left(LogMessage.Error(s"Location ${locationId.value} not found")))
      case Some(location) =>
        for {
          contentId <- location.add(record.content)
          // A fresh random UUID, separate from the contentId the store gave; this is the id
          // returned in ContentId.
          id         = UUID.randomUUID.toString
          cltn      <- cltnT
          // The record starts with the owner's user id and an empty access list, and keeps store
          // and contentId so the content can be found again in the binary store.
          _         <- cltn.insertOneT(Document(
                         "_id"       -> BsonString(id),
                         "owner"     -> BsonString(user.id),
                         "access"    -> BsonArray(),
                         "ts"        -> BsonDateTime(System.currentTimeMillis),
                         "filename"  -> BsonString(record.filename),
                         "length"    -> BsonInt64(record.length),
                         "mimeType"  -> BsonString(record.mimeType.value),
                         "store"     -> BsonString(locationId.value),
                         "contentId" -> BsonString(contentId.value)))
        } yield Right(ContentId(id))
    }
}
