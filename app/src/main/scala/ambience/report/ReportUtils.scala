/*
 * Stores a finished report in the report portal and tells the user about it. storeAndNotify runs
 * storeResult first and passes its content id or error to notifyResult, so the message can link to
 * the stored record. Failed report results skip storage and produce a failure notice.
 */
package ambience.report

import ambience.api.BinaryStore.Content
import ambience.api.Notifications.{Info, SimpleMessage}
import ambience.api.ReportPortal.{AddRecord, ContentId}
import ambience.api.{Notifications, ReportPortal}
import ambience.arch.TELM
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2, Path}
import io.circe.Json
import monix.eval.Task

object ReportUtils extends LoggingHelper2 {
  import ambience.api.ReportEngine.{Report, Result, TemplatePath}
  import LogMessage.Error
  import Notifications.Source

  /**
   * Lazy, so the project config is read on first use rather than when the object initialises.
   */
  lazy val WebURL: String = Elixir.get[ProjectConfig].WebURL

  def storeAndNotify(user: User, path: TemplatePath, source: Source, result: Result): Task[Unit] = for {
    eContentId <- storeResult(user, path, result)
    _          <- notifyResult(user, source, path, result, eContentId)
  } yield ()

  /**
   * A failed report becomes a Left carrying its error text, without touching the portal.
   */
  def storeResult(user: User, path: TemplatePath, result: Result): TELM[ContentId] = result match {
    case Right(report) ⇒ Elixir.get[ReportPortal].add(user, buildAddRecord(path, report))
    case Left(err)     ⇒ Task.now(Left(Error(err.value)))
  }

  def notifyResult(user: User, source: Source, template: TemplatePath, value: Result, eContentId: Either[LogMessage, ContentId]): Task[Unit] = {
    val message = value match {
      case Right(report) ⇒
        // If storage returned id 42 the link ends in "#result-42"; if storage failed the anchor is
        // empty and the link opens the portal index.
        val contentId = eContentId map { cid ⇒ "#result-" + cid.value } getOrElse ""
        val url = s"$WebURL/report-portal/index.html$contentId"
        val msg = s"""<p>Report ${report.metadata.filename} is now available in the <a href="$url">Report Portal</a></p>"""
        log.info("***new notify: " + msg)
        SimpleMessage(s"Report Ready: ${report.metadata.filename}", msg)

      case Left(msg) ⇒ SimpleMessage("Report Failed", s"Report ${Path(template).name}: " + msg.value)
    }

    // A notify failure is only logged, so the returned task still completes with unit.
    Notifications.notify(user, Info, source, message) map {
      case Right(_)  ⇒ ()
      case Left(msg) ⇒ log.apply(msg)
    }
  }

  def buildAddRecord(path: TemplatePath, report: Report): AddRecord = {
    // "when" holds the current time in milliseconds as a string, nested inside "$date" and
    // "$numberLong" objects.
    val metadata =
      Json.obj(
        "when" -> Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString{System.currentTimeMillis.toString})),
        "report" -> Json.fromString(path),
        "filename" -> Json.fromString(report.metadata.filename),
        "length" -> Json.fromLong(report.metadata.length),
        "mimeType" -> Json.fromString(report.metadata.mimeType.value))

    AddRecord(report.metadata.filename, report.metadata.length, report.metadata.mimeType, Content(bytes = report.bytes, metadata))
  }
}
