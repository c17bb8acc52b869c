/*
 * Fetches the records the user may access from a collection, writes each as indented relaxed JSON
 * into a temporary folder, zips that folder and returns the zip as an attachment response, along
 * with an audit action listing the exported names. apply builds the filter and headers, and
 * buildZip merges versions and drives a Builder. The Builder's temporary directory is deleted at
 * once if building throws, or otherwise when the response body stream ends.
 */
package ambience
package cms
package management
package templates

import ambience.module.UserDB.User
import better.files._
import com.alvator.api.AuditAPI.{Action, Success}
import com.alvator.arch.MimeTypes.ZIP
import com.alvator.arch._
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import monix.eval.Task
import org.bson.BsonValue
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonInt32, BsonString}

import java.nio.charset.StandardCharsets
import java.util.UUID.randomUUID

object TemplateBulkDownload extends LoggingHelper2 {

  final case class Intermediate(names: List[String], bytes: DataBytes)
  final case class Result(action: Action, response: GravityResponse)

  def apply
  (
    user: User,
    cltnT: Task[CodexCollection],
    extension: String,
    accessFilter: CodexFilter,
    filename: String,
    ids: Set[BsonValue],
    nameField: String
  ): Task[Result] = {
    // Only records that are among ids, pass accessFilter and carry nameField are fetched.
    val filter = CodexFilter.And(accessFilter, CodexFilter.In("_id", ids), CodexFilter.Exists(nameField))
    // Any extension is replaced: "reports.tar" loses ".tar" to become "reports", then gets ".zip",
    // giving "reports.zip".
    val actualFilename = buildZipFilename(filename)
    val contentType = Header.ContentType(ZIP.value)
    val contentDisposition = ContentDisposition.attachment(actualFilename)
    val headers = Headers(contentType, contentDisposition)
    for {
      cltn <- cltnT
      records <- cltn.findO(filter).toListL
      zip <- Task.now(buildZip(records, nameField, extension))
      // The audit label appends ".zip" to the trimmed raw filename, so "a.json" is recorded as
      // "a.json.zip" while the download is named "a.zip".
      action <- Task.now(Success.bulk(zip.names, "bulk-download", Some(s"${filename.trim}.zip")))
    } yield Result(
      action,
      GravityResponse(
        headers = headers,
        body = zip.bytes
      )
    )
  }

  def buildZipFilename(filename: String): String =
    (Path(Path(filename).withoutExtension.name) withExtension ".zip").toRelativeString

  def buildZip(documents: List[Document], nameField: String, extension: String): Intermediate = {
    val builder = new Builder(nameField, extension)
    val intermediate =
      // If building fails, the temporary files are removed straight away and the error is
      // rethrown.
      try builder.run(combineVersions(documents))
      catch { case e: Throwable => builder.dispose(); throw e }
    // On success, deletion waits until the body stream completes, fails or is cancelled, because
    // the zip file is read while the response is sent.
    val bytes = DataBytes(
      intermediate.bytes.observable guarantee Task(builder.dispose())
    )
    intermediate.copy(bytes = bytes)
  }

  class Builder(nameField: String, extension: String) {
    import StandardCharsets._

    /**
     * Each Builder owns a fresh temporary directory, so concurrent downloads do not share files.
     */
    val tmpDir: File = File.newTemporaryDirectory()
    val zipFile: File = tmpDir.createChild("bulk.zip", asDirectory = false)
    val outFolder: File = tmpDir.createChild("root", asDirectory = true)

    def run(documents: List[Document]): Intermediate = {
      // Documents whose name field is absent give None and are left out of both the zip and the
      // name list.
      val fullNames = documents.flatMap(exportDoc)
      outFolder zipTo zipFile
      Intermediate(
        names = fullNames: List[String],
        bytes = FileDataBytes(zipFile.toJava)
      )
    }

    def exportDoc(doc: Document): Option[String] =
      for {
        name <- getName(nameField, doc)
      } yield {
        val fullName = s"$name.$extension"
        val file = outFolder / safe(fullName)
        // The text is appended, so two documents whose sanitised names match, such as "a/b" and
        // "a:b", are concatenated into one "a_b" file.
        file.createFileIfNotExists(createParents = true).appendText(doc toJson RelaxedJsonSettings)(UTF_8)
        fullName
      }

    def safe(fullName: String): String =
      // Separators are replaced so that every entry stays directly inside the root folder, for
      // example "x/y.json" becomes "x_y.json".
      fullName.replace("\\", "_").replace("/", "_").replace(":", "_")

    def dispose(): Unit = {
      log.info(s"Deleting temporary directory ${tmpDir.path}")
      tmpDir.delete()
    }
  }

  def getName(nameField: String, doc: Document): Option[String] =
    doc.get[BsonString](nameField).map(_.getValue)

  // Documents sharing a name are merged into one document listing all versions, ordered by contentVersion
  def combineVersions(docs: List[Document]): List[Document] =
    (docs groupBy (d => d.get[BsonString]("name").map(_.getValue).getOrElse(""))).map[Document] {
      // Grouping uses the "name" field, not nameField, and documents without one share the ""
      // group.
      case (n, ds) if ds.length == 1 =>
        ds.head
      // For example, three documents named "t" with contentVersion 2, 1 and 3 become one document
      // with a new UUID _id and templateVersions ordered 1, 2, 3.
      case (n, ds) =>
        val list = ds sortBy (_.get[BsonInt32]("contentVersion"))
        Document(
          "_id" -> BsonString(randomUUID().toString),
          "name" -> BsonString(n),
          "templateVersions" -> BsonArray.fromIterable(list map (_.toBsonDocument))
        )
    }.toList

  /**
   * Relaxed mode writes numbers and dates in plain JSON form rather than with type wrappers, and
   * indentation makes each file readable.
   */
  val RelaxedJsonSettings: JsonWriterSettings =
    JsonWriterSettings.builder().indent(true).outputMode(JsonMode.RELAXED).build()
}
