/*
 * Deletes one workflow instance for a user and answers with JSON holding a success flag and, on
 * failure, error text. It finds the workflow's collection, reads the instance matching both ids,
 * checks the user's access on that document, and only then deletes with the same filter.
 */
package ambience.form.designer

import ambience.form.designer.FormLauncherHelper.{accessControl, getWorkflowCollection}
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
    getWorkflowCollection(user, request.workflowId, "").flatMap {
      case Some(wf) =>
        // Only an instance of this workflow whose access list lets the user in, as the launcher lists it.
        val filter = Filters.and(Filters.eq("_id", BsonString(request.workflowInstanceId)), Filters.eq("workflowId", BsonString(wf.id)))
        wf.cltn.findO(filter).firstOptionL.flatMap {
          case Some(doc) if accessControl(user)(doc) =>
            for (reply <- wf.cltn.deleteOneT(filter)) yield {
              // A count of zero, such as when another request removed the record after the read,
              // also reports not found.
              if (reply.getDeletedCount == 1) Json.obj("success" -> Json.fromBoolean(true)) else error("Record not found")
            }
          // A missing document and one the user may not access get the same reply.
          case _ =>
            Task.now(error("Record not found"))
        }
      case None =>
        Task.now(error("Collection not found"))
    }
  }

  def error(text: String): Json = {
    Json.obj("success" -> Json.fromBoolean(false), "error" -> Json.fromString(text))
  }
}
