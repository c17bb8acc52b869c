/*
 * Handles dashboard uploads for the framework's upload handler: it decodes uploaded JSON as a
 * dashboard upload structure, takes its id and name, uses the dashboards collection, and hands
 * auditing to the framework under the dashboards component.
 */
package ambience.dashboards.etl

import ambience.dashboards.{Collections, DashboardModule}
import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request, Result, audit => frameworkAudit}
import ambience.framework.SafeUploadHandler
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
  import DashboardModule.DashboardUploadStructure

  val cltnT: Task[CodexCollection] = Collections.dashboardsT

  lazy val component = Component("dashboards", "main")

  /**
   * Left holds the framework's decoding-failure result for "dashboard"; Right pairs the decoded
   * _id, wrapped as a BSON string, with the name.
   */
  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    json.as[DashboardUploadStructure]
      .left.map(err => decodingFailed("dashboard", err))
      .map(dus => ExtractedInfo(BsonString(dus._id), dus.name))

  override def audit(request: Request, result: Result): Task[Unit] =
    frameworkAudit(component, request, result)
}
