/*
 * Adapts business-rules JSON to the shared safe upload flow. Content is decoded as an upload
 * structure, and its id and name become the extracted info the flow stores. Audits are tagged with
 * a business-rules component.
 */
package ambience.businessrules.management

import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request, Result}
import ambience.businessrules.Collections
import monix.eval.Task
import BRManagementModule._
import org.mongodb.scala.bson.BsonString
import com.alvator.api.AuditAPI.Component
import ambience.framework.SafeUploadHandler

object UploadHandler extends SafeUploadHandler {
  lazy val cltnT    = Collections.BusinessRules.cltnT
  lazy val component = Component("business-rules", "main")

  import io.circe.Json
  import io.circe.generic.auto._

  def isValidContent(json: Json) = {
    json.as[UploadStructure] match {
      // The decoded _id is passed on as a BSON string, alongside the name.
      case Right(value) => Right(ExtractedInfo(BsonString(value._id), value.name))
      case Left(err)    => Left(decodingFailed("business-rules", err))
    }
  }

  override def audit(request: Request, result: Result): Task[Unit] = {
    SafeUploadHandler.audit(component, request, result)
  }
}
