package ambience.api

import ambience.module.UserDB.User
import com.alvator.arch.MimeType
import io.circe.Json
import monix.eval.Task

/** Renders DOCX report templates (filled from the params) as DOCX or PDF. */
trait DocXEngine {
  def renderReport(user: User, template: ReportEngine.Template, mimeType: MimeType, params: Json): Task[ReportEngine.Result]

  /** Renders through the report queue. */
  def queueReport(user: User, request: ReportEngine.Request): Task[ReportEngine.Result]
}
