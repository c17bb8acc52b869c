/*
 * Serves one resource as a file attachment. apply looks up the resource by _id, requiring the name
 * field, and pairs its Info with the document's JSON. build turns that pair into an audited
 * result, and buildResponse reads the bytes from ResourceBinaryStore and sets the content-type and
 * attachment headers.
 */
package ambience.cms.management.resources

import ambience.cms.Collections
import ambience.codex.BulkDownload
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI.{Failure, Success}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.{CodexFilter => f}
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.{BadRequestResponseT, NotFoundResponse}
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import ResourceBulkDownload._

object ResourceSingleDownload extends LoggingHelper2 {
  def apply(user: User, id: BsonValue): Task[BulkDownload.Result] = {
    val filter = f.And(f.Eq("_id", id), f.Exists(nameField))
    for {
      cltn <- Collections.resourcesT
      // A missing document is replaced by an empty Document, so build decides whether the file
      // exists by whether Info and the JSON parse both succeed.
      doc  <- cltn.findO(filter).firstOptionL.map(_.getOrElse(Document()))
      reply <- build(user, id, Info(doc).zip(parse(doc.toJson).toOption))
    } yield reply
  }

  /**
   * The download goes ahead only when both Info and the parsed JSON are present. The audit text is
   * category/name, so category img with name logo gives img/logo.
   */
  def build(user: User, id: BsonValue, infoOpt: Option[(Info, Json)]): Task[BulkDownload.Result] =
    infoOpt match {
      case Some(info) =>
        buildResponse(user, info._2).map(res => {
          val action = Success(info._1.category + "/" + info._1.name, "download")
          BulkDownload.Result(action, res)
        })
      case None =>
        val action = Failure(s"File not found: $id", "download")
        Task.now(BulkDownload.Result(action, NotFoundResponse))
    }

  def buildResponse(user: User, json: Json): Task[GravityResponse] =
    ResourceBinaryStore.getFileInfo(json) match {
      case Some(info) =>
        ResourceBinaryStore.read(user, json).map(body => {
          val contentType = Gravity.Header.ContentType(info.contentType)
          val cdType      = GravityResponse.ContentDisposition.attachment(info.filename)
          val headers     = Gravity.Headers(contentType, cdType)
          GravityResponse(headers = headers, body = body)
        })
      // Here the document was found but its JSON carries no file info, so the answer is a bad
      // request rather than not found.
      case None => BadRequestResponseT("File not found")
    }
}
