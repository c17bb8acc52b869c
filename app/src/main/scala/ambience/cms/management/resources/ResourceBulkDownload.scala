/*
 * Builds one zip download from resource records chosen by id. `apply` loads the matching records
 * and turns each one into an `Info` paired with the record's JSON, then passes them to `build`.
 * `build` groups the records by store and runs one `Builder` per store. Each `Builder` writes the
 * resource bytes into category folders, adds a metadata JSON file and zips the result into a
 * per-store zip. If there is one store, its zip is returned directly; otherwise the per-store zips
 * are zipped together, and temporary directories are deleted once streaming, a failure or a
 * cancellation ends the work.
 */
package ambience.cms.management.resources

import scala.concurrent.ExecutionContext

import ambience.cms.Collections
import ambience.codex.BulkDownload.Intermediate
import ambience.codex.BulkDownload.Result
import ambience.module.UserDB.User
import better.files._
import com.alvator.api.AuditAPI.Success
import com.alvator.arch._
import com.alvator.codex.CodexFilter.And
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.CodexFilter.In
import com.alvator.gravity.Gravity.Header
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonString
import org.bson.BsonValue

implicit val exeCxt: ExecutionContext = Scheduler.global

object ResourceBulkDownload extends LoggingHelper2 {

  final case class Store(value: String)

  final case class StoreZipResult(file: File, store: Store, names: List[String])

  object Info {

    /**
     * Gives None if any of the six fields is missing or is not a BSON string, so such records are
     * left out of the download without any message.
     */
    def apply(doc: org.mongodb.scala.bson.collection.immutable.Document): Option[Info] =
      doc
        .get[BsonString]("_id")
        .map(_.getValue)
        .flatMap { id =>
          doc
            .get[BsonString]("store")
            .map(_.getValue)
            .flatMap { store =>
              doc
                .get[BsonString]("category")
                .map(_.getValue)
                .flatMap { cat =>
                  doc
                    .get[BsonString]("name")
                    .map(_.getValue)
                    .flatMap { name =>
                      doc
                        .get[BsonString]("description")
                        .map(_.getValue)
                        .flatMap(desc =>
                          doc.get[BsonString]("contentType").map(_.getValue).map { ct =>
                            Info(id, store, name, cat, desc, ct)
                          }
                        )
                    }
                }
            }
        }

  }

  final case class Info(
      id: String,
      store: String,
      name: String,
      category: String,
      description: String,
      contentType: String
  )

  /**
   * Only records that have this field pass the query filter.
   */
  val nameField              = "storeCategoryName"
  val ElxResourceMetaJSON    = "elx-meta.json"

  def apply(user: User, filename: String, ids: Set[BsonValue]): Task[Result] = {
    // Drops any extension from the requested name and adds .zip, so this header name can differ
    // from the audit name below, which is the trimmed input plus .zip.
    val actualFilename     = buildZipFilename(filename)
    val contentType        = Header.ContentType(MimeTypes.ZIP.value)
    val contentDisposition = GravityResponse.ContentDisposition.attachment(actualFilename)
    val headers            = Headers(contentType, contentDisposition)
    val in                 = In("_id", ids)
    val filter             = And(in, Exists(nameField))
    val tmpDir = File.newTemporaryDirectory()

    (for {
      cltn        <- Collections.resourcesT
      records     <- cltn.findO(filter).toListL
      // A record is kept only when both its `Info` and its JSON parse succeed, because zipping two
      // Options drops the pair if either one is None.
      zip         <- build(user, tmpDir, records.flatMap(doc => Info(doc).zip(parse(doc.toJson()).toOption)))
      action      <- Task.now(Success.bulk(zip.names, "bulk-download", Some(filename.trim + ".zip")))
    } yield {
      // the temporary directory is removed once the response body has been streamed, fails or is cancelled
      val body = DataBytes(zip.bytes.observable.guarantee(Task(dispose(tmpDir))))
      Result(action, GravityResponse(headers = headers, body = body))
    }).doOnFinish {
      // Some carries the error, so the directory is deleted here only on failure; on success, the
      // guarantee on the body deletes it after streaming.
      case Some(_) => Task(dispose(tmpDir))
      case None    => Task.unit
    }.doOnCancel(Task(dispose(tmpDir)))
  }

  def build(
      user: User,
      tmpDir: File,
      list: List[(Info, io.circe.Json)]
  ): Task[Intermediate] = {

    val zipFile    = tmpDir.createChild("bulk.zip")
    val zipsFolder = tmpDir.createChild("zips", asDirectory = true)
    // Creating a `Builder` already touches disk: its constructor makes a temporary directory and
    // an empty `<store>.zip` in `zipsFolder`.
    val tasks      = list.groupBy(_._1.store).map { case (store, list) =>
      new Builder(user, Store(store), zipsFolder).run(list)
    }
    Task.sequence(tasks.toList).map { results =>
      val names: List[String] =
        // Prefixes each entry with its store, e.g. store "s1" and entry "img/logo" give
        // "s1-img/logo".
        results.flatMap(r => r.names.map(n => s"${r.store.value}-$n"))
      // a single store's zip is returned as is, several are zipped together
      results match {
        case h :: Nil => Intermediate(names, FileDataBytes(h.file.toJava))
        // This case also covers an empty list, which produces an outer zip of the empty
        // `zipsFolder`.
        case _        =>
          zipsFolder.zipTo(destination = zipFile)
          Intermediate(names, FileDataBytes(zipFile.toJava))
      }
    }
  }

  def buildZipFilename(filename: String): String = {
    val path =  Path(Path(filename).withoutExtension.name).withExtension(".zip")
    path.toRelativeString
  }

  class Builder(user: User, store: Store, zipsFolder: File) {

    val tmpDir    = File.newTemporaryDirectory()
    val zipFile   = zipsFolder.createChild(store.value + ".zip")
    val outFolder = tmpDir.createChild("root", asDirectory = true)

    def run(list: List[(Info, io.circe.Json)]): Task[StoreZipResult] = {
      // The category folders, empty files and metadata file are created right away in `exportInfo`
      // and `createMetainfo`; only the byte reading waits until the Task runs.
      val tasks = list.map(exportInfo)
      createMetainfo(list)
      Task.now(()) >> Task.sequence(tasks).map { names =>
        outFolder.zipTo(zipFile)
        StoreZipResult(zipFile, store, names)
      }.guarantee(Task(dispose(tmpDir)))
    }

    def exportInfo(info: (Info, io.circe.Json)): Task[String] = {
      def getFileName =
        // If the sanitised name has no extension, one is taken from the content type.
        safe(info._1.name) match {
          case n if Path(n).extension.isDefined => n
          case n                                =>
            val ext = MimeInfo.extension(MimeType(info._1.contentType))
            s"$n.$ext"
        }

      val file = outFolder / safe(info._1.category) / getFileName
      file.createFileIfNotExists(createParents = true)

      for {
        bytes  <- ResourceBinaryStore.read(user, info._2)
        // Each chunk is appended to the file; `lastOptionL` is None only when the stream emitted
        // no chunks.
        opt    <- bytes.observable.map(file.appendByteArray).lastOptionL
      } yield {
        if (opt.isEmpty) log.warn(s"Zero bytes found for: ${info._1.category}/${info._1.name}")
        // The reported name uses the raw category and name, not the sanitised path written to the
        // zip.
        s"${info._1.category}/${info._1.name}"
      }
    }

    def createMetainfo(info: List[(Info, io.circe.Json)]): Unit = {
      val file = outFolder / ResourceBulkDownload.ElxResourceMetaJSON
      file.createFileIfNotExists(createParents = true)
      // Writes a JSON array of every `Info` in this store, pretty-printed with two-space indents.
      val m = info.map(_._1.asJson.spaces2).mkString("[", ",", "]")
      val _ = file.write(m)
    }

    def safe(fullName: String): String =
      // Replaces path and drive separators, e.g. "a/b:c" becomes "a_b_c", so a name cannot create
      // extra folders.
      fullName.replace("\\", "_").replace("/", "_").replace(":", "_")

  }

  def dispose(tmpDir: File): Unit = {
    log.info(s"Deleting temporary directory ${tmpDir.path}")
    tmpDir.delete()
  }

}
