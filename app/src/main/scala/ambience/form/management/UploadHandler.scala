/*
 * Checks uploaded form JSON for the shared upload handler. Content that decodes as
 * FormUploadStructure yields its id and name as extracted info. Anything else yields a
 * decoding-failure result. Audit events go to the forms/main component.
 */
package ambience.form.management

import ambience.form.management.FormManagementModule.FormUploadStructure
import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler.ExtractedInfo
import ambience.framework.SafeUploadHandler.Request
import ambience.framework.SafeUploadHandler.Result
import com.alvator.api.AuditAPI
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
  lazy val cltnT = Collections.formsT
  lazy val component = AuditAPI.Component("forms", "main")

  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[FormUploadStructure] match {
      // Only _id and name are carried forward, with _id wrapped as a BSON string for the lookup
      // key.
      case Right(fus) => Right(ExtractedInfo(BsonString(fus._id), fus.name))
      case Left(fail) => Left(decodingFailed("form", fail))
    }

  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)
}
