package ambience.codex

import com.alvator.api.AuditAPI.{Action, Success}
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.arch.MimeTypes.ZIP
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.{ZipEntry, ZipOutputStream}

/** Several documents the user may see, each as `<name>.<extension>` in one zip. */
object BulkDownload extends LoggingHelper2 {
  /** The JSON each document is written as in the zip. */
  val RelaxedJsonSettings = SingleDownload.RelaxedJsonSettings

  final case class Result(action: Action, response: GravityResponse)

  /** The names put in the zip and its bytes. */
  final case class Intermediate(names: List[String], bytes: DataBytes)

  def apply(cltnT: Task[CodexCollection], extension: String, accessFilter: CodexFilter, filename: String,
            ids: Set[BsonValue], nameField: String): Task[Result] = {
    val filter  = CodexFilter.And(accessFilter, CodexFilter.In("_id", ids), CodexFilter.Exists(nameField))
    val zipName = buildZipFilename(filename)
    val headers = Headers(Header.ContentType(ZIP.value), ContentDisposition.attachment(zipName))
    for {
      cltn    <- cltnT
      records <- cltn.findO(filter).toListL
      zip      = buildZip(records, nameField, extension)
    } yield Result(Success.bulk(zip.names, "bulk-download", Some(zipName)), GravityResponse(headers = headers, body = zip.bytes))
  }

  /** The name without its extension, plus ".zip". */
  def buildZipFilename(filename: String): String = {
    val name = filename.trim.split('/').last
    val base = if (name.lastIndexOf('.') > 0) name.substring(0, name.lastIndexOf('.')) else name
    s"${if (base.isEmpty) "download" else base}.zip"
  }

  /** Documents without a string name are left out; a name met twice is stored once. */
  def buildZip(documents: List[Document], nameField: String, extension: String): Intermediate = {
    val out = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(out)
    val names = documents.flatMap { doc =>
      SingleDownload.getName(doc, nameField).map(name => s"$name.$extension" -> doc)
    }.distinctBy { case (fullName, _) => SingleDownload.safe(fullName) }.map { case (fullName, doc) =>
      zip.putNextEntry(new ZipEntry(SingleDownload.safe(fullName)))
      zip.write(doc.toJson(SingleDownload.RelaxedJsonSettings).getBytes(UTF_8))
      zip.closeEntry()
      fullName
    }
    zip.close()
    Intermediate(names, DataBytes(out.toByteArray))
  }
}
