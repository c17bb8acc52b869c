/*
 * Downloads one document as a JSON file named from one of its fields. apply finds the document by
 * _id within the user's filter and requires the name field to exist. buildResponse then turns it
 * into an attachment of indented relaxed extended JSON with a Success audit action. Every miss
 * becomes a NotFound response with a Failure action carrying the id as text.
 */
package ambience.codex

import com.alvator.api.AuditAPI.{Action, Failure, Success}
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.arch.MimeTypes.JSON
import com.alvator.codex.{CodexCollection, CodexFilter}
import com.alvator.gravity.Gravity.{Header, Headers, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import monix.eval.Task
import org.bson.BsonValue
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.charset.StandardCharsets.UTF_8

/** One document the user may see, as the file `<name>.<extension>`, with its audit action. */
object SingleDownload extends LoggingHelper2 {
  final case class Result(action: Action, response: GravityResponse)

  /**
   * Indented relaxed extended JSON; BulkDownload writes its zip entries with these same settings.
   */
  val RelaxedJsonSettings: JsonWriterSettings =
    JsonWriterSettings.builder().indent(true).outputMode(JsonMode.RELAXED).build()

  def apply(cltnT: Task[CodexCollection], extension: String, userFilter: CodexFilter, id: BsonValue, nameField: String): Task[Result] = {
    // Requiring the name field means a document without it is reported as not found, the same as a
    // missing id.
    val filter = CodexFilter.And(userFilter, CodexFilter.Eq("_id", id), CodexFilter.Exists(nameField))
    for {
      cltn   <- cltnT
      record <- cltn.findO(filter).firstOptionL
    } yield record match {
      case Some(doc) => buildResponse(doc, extension, nameField)
      case None      => Result(Failure(idText(id), "download"), NotFoundResponse)
    }
  }

  /**
   * The same lookup with the name field supplied later.
   */
  def apply(cltnT: Task[CodexCollection], extension: String, userFilter: CodexFilter, id: BsonValue): String => Task[Result] =
    nameField => apply(cltnT, extension, userFilter, id, nameField)

  def buildResponse(doc: Document, extension: String, nameField: String): Result =
    // The field can exist without being a string; then no name is found, a log line is written and
    // the answer is NotFound.
    getName(doc, nameField) match {
      case Some(name) =>
        val fullName = s"$name.$extension"
        // Only the header's file name goes through safe; the audit action keeps the unmodified
        // name.
        val headers  = Headers(Header.ContentType(JSON.value), ContentDisposition.attachment(safe(fullName)))
        Result(Success(fullName, "download"), GravityResponse(headers = headers, body = DataBytes(doc.toJson(RelaxedJsonSettings).getBytes(UTF_8))))
      case None =>
        log.info(s"Can't get name field $nameField from $doc")
        Result(Failure(doc.get[BsonValue]("_id").map(idText).getOrElse(""), "download"), NotFoundResponse)
    }

  def getName(doc: Document, nameField: String): Option[String] = doc.get[BsonString](nameField).map(_.getValue)

  /** A file name without path separators or colons. */
  def safe(fullName: String): String = fullName.replace("\\", "_").replace("/", "_").replace(":", "_")

  /**
   * String ids are shown as their value; other BSON types go through BsonUtils.asString.
   */
  private def idText(id: BsonValue): String = id match {
    case s: BsonString => s.getValue
    case other         => com.alvator.mongodb.BsonUtils.asString(other)
  }
}
