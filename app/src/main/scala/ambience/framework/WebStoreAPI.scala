package ambience.framework

import ambience.api.WebStore
import com.alvator.arch.{Clock, DataBytes}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexIndex}
import com.alvator.gravity.Gravity.{Handler, Header, NotFoundResponseT}
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.net.URLConnection

/**
 * The WebStore kept in the temp database: each file is one document (`_id` = file name) that
 * goes after DefaultExpiryMS; `route` serves them (mounted at `web-store`).
 */
class WebStoreAPI(codexDB: CodexDB, clock: Clock) extends WebStore {
  import WebStoreAPI._

  lazy val cltnT: Task[CodexCollection] =
    (for {
      cltn <- codexDB.getTempCodexCollection(CollectionName)
      _    <- cltn.createIndexT(CodexIndex.ExpireAt("expireAt"))
    } yield cltn).memoize

  def add(filename: String, bytes: DataBytes): Task[Unit] =
    for {
      full <- DataBytes.toFullT(bytes)
      cltn <- cltnT
      doc   = Document("_id" -> BsonString(filename), "bytes" -> BsonBinary(full.bytes),
                       "expireAt" -> BsonDateTime(clock.now() + DefaultExpiryMS))
      _    <- cltn.upsertOneT(CodexFilter.Eq("_id", BsonString(filename)), doc)
    } yield ()

  /** GET of the file name below the mount point. */
  def route: Handler = request => {
    val filename = request.unmatchedPath.segments.map(_.value).mkString("/")
    cltnT.flatMap(_.findOneO(CodexFilter.Eq("_id", BsonString(filename))).firstOptionL).flatMap {
      case Some(doc) =>
        doc.get[BsonBinary]("bytes") match {
          case Some(bytes) =>
            val mimeType = Option(URLConnection.guessContentTypeFromName(filename)).getOrElse("application/octet-stream")
            Task.now(GravityResponse(body = DataBytes(bytes.getData)).withHeader(Header("Content-Type", mimeType)))
          case None => NotFoundResponseT
        }
      case None => NotFoundResponseT
    }
  }
}

object WebStoreAPI {
  val CollectionName = "WebStore"

  /** How long a stored file stays: one day. */
  val DefaultExpiryMS: Long = 24L * 60 * 60 * 1000
}
