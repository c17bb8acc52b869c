package ambience.form.designer

import ambience.form.designer.FormLauncherHelper.getWorkflowCollection
import ambience.form.FormLauncherDeleteRequest
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters

object FormLauncherDeleter extends LoggingHelper2 {
  def apply(user: User, request: FormLauncherDeleteRequest): Task[Json] = {
    log.info(s"${user.name} deleting ${request.workflowId}/${request.workflowInstanceId}")
    // Failures come back as a successful Task holding {"success": false, "error": ...}, so callers
    // check the flag rather than catching.
    getWorkflowCollection(user, request.workflowId, "").flatMap {
      case Some(wf) =>
        for (reply <- wf.cltn.deleteOneT(Filters.eq("_id", BsonString(request.workflowInstanceId)))) yield {
          // Since _id is unique, the count is 0 or 1, and 0 means no instance had that id.
          if (reply.getDeletedCount == 1) Json.obj("success" -> Json.fromBoolean(true)) else error("Record not found")
        }
      case None =>
        Task.now(error("Collection not found"))
    }
  }

  def error(text: String): Json = {
    Json.obj("success" -> Json.fromBoolean(false), "error" -> Json.fromString(text))
  }
}
