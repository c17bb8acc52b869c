/*
 * Adapts SafeUploadHandler to workflow documents by overriding its upload, validation and audit
 * hooks, running FixWorkflow.doFix on the JSON before the inherited upload.
 */
package ambience.workflow.management

import ambience.framework.SafeUploadHandler._
import ambience.framework.SafeUploadHandler
import ambience.module.UserDB.User
import ambience.workflow.designer.db.FixWorkflow
import ambience.workflow.management.WorkflowModule.WorkflowUploadStructure
import com.alvator.api.AuditAPI.Component
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
  import Collections._

  /**
   * Being lazy, the workflow collection from Collections is read only on first use.
   */
  lazy val cltnT = workflowT
  lazy val component = Component("workflows", "main")

  // The uploaded workflow is repaired before the standard upload handling runs
  override def handleUpload(user: User, json: Json, optName: Option[String], overwrite: Boolean):Task[Result] =
    super.handleUpload(user, FixWorkflow.doFix(json), optName, overwrite)

  /**
   * The content is valid only if it decodes as WorkflowUploadStructure; its _id becomes a
   * BsonString, and a decoding error becomes a decodingFailed result labelled "workflow".
   */
  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[WorkflowUploadStructure] match {
      case Right(value) => Right(ExtractedInfo(BsonString(value._id), value.name))
      case Left(fail)   => Left(decodingFailed("workflow", fail))
    }

  /**
   * Audits under this object's workflows/main component.
   */
  override def audit(request: Request, result: Result): Task[Unit] =
    SafeUploadHandler.audit(component, request, result)
}
