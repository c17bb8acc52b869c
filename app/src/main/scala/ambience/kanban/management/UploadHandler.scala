/*
 * Hooks kanban uploads into SafeUploadHandler by naming the Kanban collection and the audit
 * component, checking each uploaded JSON document, and passing audits on to the shared audit.
 */
package ambience.kanban.management

import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request, Result}
import ambience.kanban.management.KanbanManagementModule.UploadStructure
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** Uploads of kanban boards (JSON or zip) into the Kanban collection. */
object UploadHandler extends SafeUploadHandler {
  val cltnT: Task[CodexCollection] = Collections.kanbanT

  lazy val component: Component = Component("kanban", "main")

  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    // JSON that does not decode as UploadStructure becomes the decodingFailed result on the Left.
    // Otherwise the extracted info holds its _id as a BSON string and its name.
    json.as[UploadStructure].left.map(decodingFailed("kanban", _)).map(u => ExtractedInfo(BsonString(u._id), u.name))

  override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)
}
