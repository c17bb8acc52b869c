package ambience.ie

import java.net.http.HttpResponse

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The program started as TestPlatform starts it, with Main's modules and the import, export, upload
 * and download modules mounted, and a user signed in through /sso/login who holds the privileges
 * of these modules and the etl ones.
 */
object IETestSupport extends SignedInPlatform(
  List(classOf[ImportModule], classOf[ExportModule], classOf[ambience.ud.UploadModule], classOf[ambience.ud.DownloadModule]),
  List("import", "export", "upload", "download", "etl", "etl-designer").map("mod-" + _),
  Map("elixir.gravity.max-file-size" -> (3 * 1024 * 1024).toString),
  userName = "ie-user") {

  /** Files over this size are refused by the server (elixir.gravity.max-file-size, given above). */
  val MaxFileSize = 3 * 1024 * 1024

  def postJson(path: String, json: Json): HttpResponse[String] = post(path, json)

  /** The documents of a collection in the given database of the program's MongoDB. */
  def documents(database: String, collection: String): List[Document] =
    com.alvator.mongodb.RichMongoCollection(Elixir.get[com.alvator.mongodb.MongoDB].mongoClient.getDatabase(database).getCollection(collection))
      .findO().toListL.runSyncUnsafe(30.seconds)
}
