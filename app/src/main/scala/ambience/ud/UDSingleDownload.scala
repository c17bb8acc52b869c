/*
 * Sends one stored upload/download record to the user as a file attachment and records an audit
 * action for the attempt. apply looks up the record by id, limited to records the user may access
 * that carry the name field, then hands it to build. build picks the audit outcome, and
 * buildResponse reads the file body through Store and adds content-type and attachment headers. A
 * record that is missing or that cannot be read as JSON gives a Failure action with a not-found
 * response.
 */
package ambience.ud

import ambience.ud.store.Store
import com.alvator.api.AuditAPI.Failure
import com.alvator.api.AuditAPI.Success
import com.alvator.arch.LoggingHelper2
import ambience.codex.BulkDownload
import com.alvator.codex.CodexFilter
import ambience.codex.URFilter
import ambience.module.UserDB._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

object UDSingleDownload extends LoggingHelper2 {
  import Collections.uploadDownloadT
  import CodexFilter.And
  import CodexFilter.Eq
  import CodexFilter.Exists
  import URFilter.accessFilter
  import UDBulkDownload.Info
  import UDBulkDownload.nameField

  def apply(user: User, id: BsonValue): Task[BulkDownload.Result] = {
    val filter = And(accessFilter(user), Eq("_id", id), Exists(nameField))
    for {
      cltn   <- uploadDownloadT
      docOpt <- cltn.findO(filter).firstOptionL
      // An absent record becomes an empty Document, so the later steps run without a separate
      // branch for the missing case.
      doc     = docOpt.getOrElse(Document())
      // The zip is Some only when Info is present and the record's JSON parses; otherwise build
      // reports the file as not found.
      reply  <- build(user, id, Info(doc).zip(parse(doc.toJson).toOption))
    } yield reply
  }

  def build(user: User, id: BsonValue, infoOpt: Option[(Info, Json)]): Task[BulkDownload.Result] =
    infoOpt match {
      case Some(info) =>
        buildResponse(user, info._2).map { res =>
          // The audit target is written as category/name, for example "images/logo.png".
          val action = Success(s"${info._1.category}/${info._1.name}", "download")
          BulkDownload.Result(action, res)
        }
      case None =>
        val action = Failure(s"File not found: $id", "download")
        Task.now(BulkDownload.Result(action, NotFoundResponse()))
    }

  def buildResponse(user: User, json: Json): Task[GravityResponse] =
    // Store must derive file info from the record JSON before the body is read; without it no read
    // is attempted.
    Store().getFileInfo(json) match {
      case Some(info) =>
        Store()
          .read(user, json)
          .map { body =>
            val contentType = Header.ContentType(info.contentType)
            val cdType      = GravityResponse.ContentDisposition.attachment(info.filename)
            val headers     = Headers(contentType, cdType)
            GravityResponse(headers = headers, body = body)
          }
      // This bad request is still wrapped by build under a Success action.
      case None       => BadRequestResponseT("File not found")
    }

}
