/*
 * Builds a JSON file download for a single record. apply runs its steps in one Task: it finds the
 * record that matches the caller's filter, has the given _id and contains the name field, then
 * loads that id's translations. buildResponse then either returns the record as an attachment file
 * or a not-found response. Either way it pairs the response with an audit action.
 */
package ambience
package i18n
package management

import com.alvator.arch.DataBytes
import com.alvator.arch.MimeTypes.JSON
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.GravityResponse
import io.circe.Json
import monix.eval.Task
import org.bson.BsonValue

import java.nio.charset.StandardCharsets
import scala.util.Try

object SingleDownload {

  def apply(
             cltnT: Task[CodexCollection],
             extension: String,
             userFilter: CodexFilter,
             id: BsonValue,
             nameField: String,
           ): Task[ambience.codex.SingleDownload.Result] = {
    import org.mongodb.scala.Document
    import CodexFilter.{And, Eq}

    // Get a specific record
    val filter = And(userFilter, Eq("_id", id), CodexFilter.Exists(nameField))
    for {
      cltn <- cltnT
      // If no record matches, an empty Document is used, so buildResponse finds no name and
      // returns not-found instead of failing the Task.
      record <- cltn.findO(filter).firstOptionL.map(_.getOrElse(Document()))
      // Translations are looked up by the id's string value, with an empty-string key when the id
      // is not a BSON string; a missing result becomes an empty list.
      translation <- BulkDownload.getTranslations(Try(id.asString).toOption
        .map(_.getValue).getOrElse("")
      ).map(_.getOrElse(List.empty))
      reply <- Task.now(buildResponse(record, translation, extension, nameField))
    } yield reply
  }

  def buildResponse(
    doc: org.mongodb.scala.bson.collection.immutable.Document,
    translation: List[io.circe.Json],
    extension: String,
    nameField: String,
  ): ambience.codex.SingleDownload.Result = {
    import com.alvator.api.AuditAPI.{Failure, Success}
    import com.alvator.gravity.Gravity.Header.ContentType
    import com.alvator.gravity.Gravity.{Headers, NotFoundResponse}
    import GravityResponse.ContentDisposition

    ambience.codex.SingleDownload.getName(doc, nameField) match {
      case Some(name) =>
        // For example, name "report" and extension "json" give "report.json". Only the header copy
        // passes through safe; the audit action records fullName as is.
        val fullName = s"$name.$extension"
        val headers = Headers(
          ContentType(JSON.value),
          ContentDisposition.attachment(ambience.codex.SingleDownload.safe(fullName))
        )
        io.circe.parser.parse(doc.toJson()).toOption match {
          case Some(json) =>
            // mapObject adds the "translations" array only when the parsed JSON is an object.
            val fullJson = json.mapObject(obj=>obj.add("translations", Json.fromValues(translation)))
            val bytes = DataBytes(fullJson.toString().getBytes(StandardCharsets.UTF_8))
            val action = Success(fullName, "download")
            ambience.codex.SingleDownload.Result(action, GravityResponse(headers = headers, body = bytes))
          case None =>
            ambience.codex.SingleDownload.log.info(s"Can't get name field $nameField from $doc")
            // When the document's JSON can't be parsed, the log and audit carry the raw _id value.
            val action = Failure(s"${doc.apply[BsonValue]("_id")}", "download")
            ambience.codex.SingleDownload.Result(action, NotFoundResponse())
        }
      case None =>
        ambience.codex.SingleDownload.log.info(s"Can't get name field $nameField from $doc")
        // If there is no _id, the audit identifier is an empty string.
        val action = Failure(doc.get[BsonValue]("_id").fold("")(_.toString), "download")
        ambience.codex.SingleDownload.Result(action, NotFoundResponse())
    }
  }

}
