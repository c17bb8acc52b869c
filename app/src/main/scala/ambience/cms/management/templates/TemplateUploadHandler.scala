/*
 * Checks uploaded template JSON and saves it as a new template version through TemplatesManager.
 * isValidContent decodes a single version first and falls back to a template holding all its
 * versions, yielding the id and name either way. handleRequest renames the request, logs it, saves
 * it and audits only a successful save.
 */
package ambience.cms.management.templates

import ambience.cms.management.CMSUploadHandler
import ambience.cms.management.templates.TemplateUploadHandler.{TemplateStructure, TemplateStructure2}
import ambience.cms.{Collections, Lenses}
import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request}
import ambience.framework.SafeUploadHandler.Result
import com.alvator.arch.LogMessage
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

class TemplateUploadHandler(manager: TemplatesManager) extends CMSUploadHandler("templates") {

  val cltnT: Task[CodexCollection] = Collections.templatesT

  // Accepts either a single template version or a template with all its versions
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    // The full-template shape is tried only if the single-version decode fails, so any reported
    // decoding error comes from the TemplateStructure2 attempt.
    json.as[TemplateStructure] match {
      case Left(_) =>
        json.as[TemplateStructure2].left
          .map(err => decodingFailed("templates", err))
          .map(dus => ExtractedInfo(BsonString(dus._id), dus.name))
      case Right(dus) =>
        Right(ExtractedInfo(BsonString(dus._id), dus.name))
    }
  }

  override def handleRequest(request: Request): Task[Result] = {
    val req2 = updateName(request)
    log.infoT(s"handleRequest: ${req2.name}") >> {
      manager.saveNewVersion(req2.user, req2.incomingJson).flatMap {
        // A failed save returns its log message as the result and skips the audit.
        case Left(lm) =>
          Task(Result(req2.name, lm))
        case Right(json) =>
          // A saved JSON without a readable content version is reported as v0.
          val version = Lenses.ContentVersion.getOption(json).getOrElse(0)
          val res = Result(req2.name, LogMessage.Info(s"Upload ${req2.name} v$version added successfully"))
          audit(request, res).as(res)
      }
    }
  }

  def getVersions(json: Json): List[Json] = {
    // A missing or unreadable templateVersions field gives an empty list rather than failing.
    Lenses.TemplateVersions.getOption(json).getOrElse(Vector.empty).toList
  }

}

object TemplateUploadHandler {
  final case class TemplateStructure(_id: String, name: String, version: Int, uniqueKey: String, owner: String)
  final case class TemplateStructure2(_id: String, name: String, templateVersions: Vector[TemplateStructure])
}
