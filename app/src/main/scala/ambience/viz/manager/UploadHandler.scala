/*
 * Checks uploaded viz JSON for the shared upload handler, extracting its id and name, and audits
 * under the "viz"/"main" component.
 */
package ambience
package viz
package manager

import ambience.framework._
import ambience.framework.SafeUploadHandler._
import ambience.viz.VizManagementModule.VizManagementUploadStructure
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
  lazy val cltnT: Task[CodexCollection] = Collections.vizReportT
  lazy val component: Component = Component("viz", "main")

  /**
   * Right holds the decoded _id, as a BSON string, and name; any decode failure becomes a Left
   * task from decodingFailed tagged "viz".
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    json
      .as[VizManagementUploadStructure] match {
      case Right(fus) => Right(ExtractedInfo(_id = BsonString(fus._id), name = fus.name))
      case Left(fail) =>Left(decodingFailed("viz")(fail))
    }
  }

  /**
   * Passes this handler's component to the shared audit.
   */
  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)
}
