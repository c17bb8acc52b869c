/*
 * Builds a zip of records fetched from a caller-supplied collection and pairs it with a
 * bulk-download audit action. The filter, headers and filename are prepared eagerly, but all
 * database and zip work happens only when the returned Task runs.
 */
package ambience.configeditor

import ambience.codex.BulkDownload.{Result, buildZip, buildZipFilename}
import com.alvator.api.AuditAPI.Success
import com.alvator.arch.MimeTypes.ZIP
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.{And, Exists, In}
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.{ContentDisposition => CD}
import monix.eval.Task
import org.mongodb.scala.bson.BsonValue

object ConfigBulkDownload extends LoggingHelper2 {

  def apply(cltnT: Task[CodexCollection],
            extension: String,
            accessFilter: CodexFilter,
            filename: String,
            ids: Set[BsonValue],
            nameField: String) : Task[Result] = {

    // Exported records must pass the access filter, be among the requested ids and carry the name
    // field.
    val filter = And(accessFilter, In("_id", ids), Exists(nameField))
    val actualFilename = buildZipFilename(filename)
    val contentType = Header.ContentType apply ZIP.value
    val contentDisposition = CD attachment actualFilename
    val headers = Headers(contentType, contentDisposition)

    for {
      cltn <- cltnT
      // drop the database ids from the exported records
      records <- cltn.findO(filter).toListL map { _ map { _ - "_id" } }
      zip <- Task now buildZip(records, nameField, extension)
      // The audit entry lists the zip's entry names and records the trimmed caller filename plus
      // ".zip", which may differ from the header name from buildZipFilename.
      action <- Task now Success.bulk(
        zip.names, "bulk-download", Some(filename.trim + ".zip")
      )
    } yield Result(
      action,
      GravityResponse(headers = headers, body = zip.bytes)
    )

  }

}
