/*
 * Builds a ZIP download of the upload/download records that a user may access, picked by id.
 * `apply` queries the collection and pairs each record's parsed `Info` with the whole document as
 * JSON. It passes the pairs to `build`, which gives them to a `Builder` working in its own
 * temporary directory. The Builder writes each record's stored bytes to a category/name file, adds
 * a metadata JSON listing every `Info`, and zips the folder. The response streams that zip, and
 * the directory is deleted once the stream ends or the build fails.
 */
package ambience.ud

import ambience.codex.BulkDownload
import ambience.codex.URFilter.accessFilter
import ambience.module.UserDB.User
import ambience.ud.store.Store
import better.files.File
import com.alvator.api.AuditAPI.Success
import com.alvator.arch.{DataBytes, FileDataBytes, MimeInfo, MimeType, MimeTypes, Path}
import com.alvator.codex.CodexFilter.{And, Exists, In}
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*

implicit val exeCxt: ExecutionContext = Scheduler.global

object UDBulkDownload {

  object Info {
    /**
     * Yields None if any field is missing or has another BSON type; role entries that are not
     * strings are dropped rather than rejecting the record.
     */
    def apply(doc: Document): Option[Info] =
      for {
        id <- doc.get[BsonString]("_id").map(_.getValue)
        cat <- doc.get[BsonString]("category").map(_.getValue)
        name <- doc.get[BsonString]("name").map(_.getValue)
        desc <- doc.get[BsonString]("description").map(_.getValue)
        ct <- doc.get[BsonString]("contentType").map(_.getValue)
        access <- doc.get[BsonDocument]("access").map(Document(_))
        roles <- access.get[BsonArray]("roles").map(_.listIterator().asScala.collect { case bs: BsonString =>
          bs.getValue
        }.toList)
      } yield Info(id, name, cat, desc, ct, roles)
  }

  final case class Info(
    id:          String,
    name:        String,
    category:    String,
    description: String,
    contentType: String,
    roles:       List[String]
  )

  val ElxMetaJSON = "elx-meta.json"
  val nameField   = "category_name"

  def apply(user: User, filename: String, ids: Set[BsonValue]): Task[BulkDownload.Result] = {
    val actualFilename     = buildZipFilename(filename)
    val contentType        = ContentType(MimeTypes.ZIP.value)
    val contentDisposition = GravityResponse.ContentDisposition.attachment(actualFilename)
    val headers            = Headers(contentType, contentDisposition)
    val in                 = In("_id", ids)
    // A record is kept only if the user's access filter passes, its `_id` is among `ids`, and it
    // has a `category_name` field.
    val filter             = And(accessFilter(user), in, Exists(nameField))

    for {
      cltn   <- Collections.uploadDownloadT
      
      records <- cltn.findO(filter).toListL
      // Records that `Info` rejects or whose JSON fails to parse are silently left out of the
      // archive.
      zip    <- build(user, records.flatMap(doc => Info(doc).zip(io.circe.parser.parse(doc.toJson()).toOption)))
      action <- Task.now(Success.bulk(zip.names, "bulk-download", Some(s"${filename.trim}.zip")))
    } yield BulkDownload.Result(action, GravityResponse(headers = headers, body = zip.bytes))
  }

  /**
   * For example "report.csv" gives "report.zip"; the audit entry instead uses the trimmed raw
   * filename plus ".zip".
   */
  def buildZipFilename(filename: String): String = Path(Path(filename).withoutExtension.name).withExtension(".zip").toRelativeString

  def build(user: User, list: List[(Info, Json)]): Task[BulkDownload.Intermediate] = {
    val builder = new Builder(user)
    // On failure the directory is removed at once; on success removal waits for the `guarantee` on
    // the body stream, since the zip must outlive this Task until it is sent.
    builder.run(list).doOnFinish {
      case Some(_) => Task(builder.dispose())
      case None    => Task.unit
    }.map(intermediate =>
      intermediate.copy(bytes = DataBytes(
        intermediate.bytes.observable.guarantee(Task(builder.dispose()))
      ))
    )
  }

  class Builder(user: User) {
    /**
     * Each Builder owns one temporary tree holding the output folder and the zip; `dispose`
     * removes it.
     */
    val tmpDir: File = File.newTemporaryDirectory()
    val zipFile: File = tmpDir.createChild("bulk.zip", asDirectory = false)
    val outFolder: File = tmpDir.createChild("root", asDirectory = true)

    def run(list: List[(Info, Json)]): Task[BulkDownload.Intermediate] = {
      // Each target file is created here, when `exportInfo` is called, but its bytes are only read
      // once the returned Task runs.
      val tasks = list.map(exportInfo)
      createMetainfo(list)

      // Records are read one after another, and the folder is zipped only after every write has
      // finished.
      Task.now(()) >> Task.sequence(tasks).map { names =>
        outFolder.zipTo(zipFile)
        BulkDownload.Intermediate(names, FileDataBytes(zipFile.toJava))
      }
    }

    def exportInfo(info: (Info, Json)): Task[String] = {
      // Adds an extension derived from the content type when the name has none
      def getFileName(info: (Info, Json)): String = {
        val n = safe(info._1.name)
        val p = Path(n)
        p.extension match {
          case Some(_) => n
          case None    =>
            // A blank content type falls back to the default MIME type for the extension.
            val mt = if (info._1.contentType.trim.isEmpty) MimeTypes.DEFAULT else MimeType(info._1.contentType)
            s"$n.${MimeInfo.extension(mt)}"
        }
      }

      // Two records with the same category and name share one file, and their bytes are appended
      // together.
      val file = (outFolder / safe(info._1.category) / getFileName(info)).createFileIfNotExists(createParents = true)

      Store().read(user, info._2).flatMap { dataBytes =>
        dataBytes.observable.map { bytes =>
          file.appendByteArray(bytes)
        }.lastOptionL.map { opt =>
          if (opt.isEmpty) BulkDownload.log.warn(s"Zero bytes found for: ${info._1.category}/${info._1.name}")
          s"${info._1.category}/${info._1.name}"
        }
      }
    }

    def createMetainfo(info: List[(Info, Json)]): Unit = {
      val file = (outFolder / ElxMetaJSON).createFileIfNotExists(createParents = true)

      // Writes a JSON array of the pretty-printed `Info` objects, one per record.
      val str = info.map { i => i._1.asJson.spaces2 }.mkString("[", ",", "]")
      file.write(str)
    }

    /**
     * Keeps names from forming subfolders or drive prefixes; for example "a/b:c" becomes "a_b_c".
     */
    def safe(fullName: String): String = fullName.replace("\\", "_").replace("/", "_").replace(":", "_")

    def dispose(): Unit = {
      BulkDownload.log.info(s"Deleting temporary directory ${tmpDir.path}")
      tmpDir.delete()
    }
  }
}
