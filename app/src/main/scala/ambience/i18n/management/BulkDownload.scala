/*
 * Serves a bulk download of records as one zip. The request is narrowed to the given ids that pass
 * the access filter and have the name field, and the matching documents are fetched. A Builder
 * then writes each named document as a JSON file, with its translations attached, into a temporary
 * folder and zips that folder. The temporary directory is deleted once the zip stream ends. The
 * result pairs an audit action that lists the exported names with a response that carries zip
 * headers and the zip bytes.
 */
package ambience.i18n.management

import ambience.i18n.editor.ActionHandler

import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import better.files.File
import com.alvator.arch.{DataBytes, FileDataBytes, MimeTypes}
import com.alvator.arch.Path
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.{Gravity, GravityResponse}
import io.circe.Json
import io.circe.parser._
import java.nio.charset.StandardCharsets

import org.bson.BsonValue
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object BulkDownload extends LoggingHelper2 {

  def apply(cltnT: Task[CodexCollection], extension: String,
            accessFilter: CodexFilter, filename: String, ids: Set[BsonValue], nameField: String): Task[ambience.codex.BulkDownload.Result] = {

    val filter =
      // Records without the name field are dropped here, so exportDoc never sees them.
      CodexFilter.And(accessFilter, CodexFilter.In("_id", ids), CodexFilter.Exists(nameField))
    val actualFilename: String = buildZipFilename(filename)
    val contentType = Header.ContentType(MimeTypes.ZIP.value)
    val contentDisposition = GravityResponse.ContentDisposition.attachment(actualFilename)
    val headers: Headers = Gravity.Headers(contentType, contentDisposition)

    for {
      cltn <- cltnT
      records <- cltn.findO(filter).toListL
      zip <- Task.now(buildZip(records, nameField, extension))
      // The audit name adds ".zip" to the trimmed raw filename, unlike the header name built by
      // buildZipFilename.
      action <- Task.now(AuditAPI.Success.bulk(zip.names, "bulk-download", Some(filename.trim() + ".zip")))
    } yield ambience.codex.BulkDownload.Result(action, GravityResponse(headers = headers, body = zip.bytes))
  }

  def buildZipFilename(filename: String): String =
    Path(Path(filename).withoutExtension.name).withExtension(".zip").toRelativeString

  def buildZip(documents: List[Document], nameField: String, extension: String): ambience.codex.BulkDownload.Intermediate = {
    val builder = new Builder(nameField, extension)
    val intermediate = builder.run(documents)
    // Deletes the temporary directory when the zip byte stream ends (completed, failed or
    // cancelled), so the file stays readable while it is sent.
    intermediate.copy(bytes = DataBytes(intermediate.bytes.observable.guarantee(Task(builder.dispose()))))
  }

  def getName(nameField: String, doc: Document): Option[String] =
    doc.get[BsonString](nameField).map { v => v.getValue }

  /**
   * Only a string-typed field gives a value; a missing field or any other BSON type gives None.
   */
  def getId(nameField : String, doc: Document): Option[String] = {
    doc.get[BsonString](nameField).map { v => v.getValue}
  }

  def buildJson(doc: Document): String = {
    // A missing or non-string _id leaves an empty uuid for the translation lookup.
    val uuid = getId("_id", doc).getOrElse("")
    // The translation query runs and blocks once per document; an empty list is used when nothing
    // matches.
    val translation = getTranslations(uuid).map(
      op => op.getOrElse(List.empty)
    ).runSyncUnsafe()

    // If the document's JSON does not parse, an empty string is written as the file content.
    parse(doc.toJson()).toOption match {
      case Some(json) => {
        json.mapObject(obj => obj.add("translations", Json.fromValues(translation))).toString()
      }
      case _ => ""
    }
  }

  def getTranslations(uuid: String) = {
    // Matching translation documents that fail to parse are skipped, and None is returned when
    // none remain.
    ActionHandler.i18nTranslationCltn.findO(Filters.eq("masterId", uuid)).flatMap{
      tdoc => Observable.fromIterable(parse(tdoc.toJson()).toOption).map(tinfo => tinfo)
    }.toListL.map{x =>
      if(x != List()) Some(x) else None
    }
  }

  class Builder(nameField: String, extension: String) {

    /**
     * One Builder serves one download: run fills and zips the folder, and dispose must wait until
     * the zip bytes are consumed.
     */
    val tmpDir: File = File.newTemporaryDirectory()
    val zipFile: File = tmpDir.createChild("bulk.zip", asDirectory = false)

    val outFolder: File = tmpDir.createChild("root", asDirectory = true)

    def run(documents: List[Document]): ambience.codex.BulkDownload.Intermediate = {

      val fullNames = documents.flatMap { doc => exportDoc(doc) }
      outFolder.zipTo(zipFile)
      ambience.codex.BulkDownload.Intermediate(fullNames, FileDataBytes(zipFile.toJava))
    }

    def exportDoc(doc: Document): Option[String] = {
      getName(nameField, doc).map { name =>
        val fullName = name + "." + extension
        val file = outFolder / safe(fullName)
        // Because text is appended, two records with the same safe name share one file with both
        // JSON texts, while both names stay in the list.
        file.createFileIfNotExists(createParents = true).appendText(buildJson(doc))(StandardCharsets.UTF_8)

        fullName
      }
    }

    // Replaces path separators and drive colons so the name stays inside the output folder
    def safe(fullName: String): String = {
      // For example, "a/b:c" with extension "json" becomes "a_b_c.json".
      fullName.replace("\\", "_").replace("/", "_").replace(":", "_")
    }

    def dispose(): Unit = {
      log.info(s"Deleting temporary directory ${tmpDir.path}")
      tmpDir.delete()
    }
  }
}
