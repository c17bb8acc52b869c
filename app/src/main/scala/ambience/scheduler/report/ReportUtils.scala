/*
 * Runs scheduled report jobs: the report name's suffix picks the RML or DocX engine, the init JSON
 * becomes render parameters, and trigger name and mode go into render details. Each finished
 * report is stored and notified under the "scheduler" source, then wrapped as a trigger result.
 */
package ambience
package scheduler
package report

import com.alvator.arch.Elixir.get
import com.alvator.arch.{LoggingHelper2, MimeType}
import io.circe.Json
import monix.eval.Task

import api.*
import api.BinaryStore.*
import api.Notifications.Source
import api.ReportEngine.*
import module.{ProjectConfig, UserDB}
import Model.Trigger
import UserDB.User

import ambience.report.ReportUtils.storeAndNotify

object ReportUtils extends LoggingHelper2:
  lazy val WebURL = get[ProjectConfig].WebURL

  val source = Source("scheduler")

  def runReportJob(user: User, trigger: Trigger, runRequest: RunReportRequest): Task[TriggerResult] =
    // Only the suffix decides: "sales.rml" goes to RML, "sales.docx" to DocX, and "sales.pdf"
    // fails the Task.
    if runRequest.report.endsWith(".rml") then
      runRMLReportJob(user, trigger, runRequest)
    else if runRequest.report.endsWith(".docx") then
      runDocXReportJob(user, trigger, runRequest)
    else
      Task.raiseError(RuntimeException("Unsupported report: " + runRequest.report))

  def runRMLReportJob(user: User, trigger: Trigger, runRequest: RunReportRequest): Task[TriggerResult] =
    val path = TemplatePath(runRequest.report)
    val mimeType = MimeType(runRequest.mimeType)
    // renderDetails is removed from the parameters so it reaches the engine only as render
    // details; a non-object init passes through mapObject unchanged.
    val params = runRequest.init.mapObject(_.remove("renderDetails"))
    val rd = runRequest.init.hcursor.downField("renderDetails").focus.getOrElse(Json.obj())
    val request = Request(path, mimeType, params, renderDetails(rd, trigger, runRequest.mode))

    for
      result <- get[RMLEngine].queueReport(user, request)
      _      <- storeAndNotify(user, path, source, result)
    yield
      ReportTriggerResult(result)

  def runDocXReportJob(user: User, trigger: Trigger, runRequest: RunReportRequest): Task[TriggerResult] =
    val path = TemplatePath(runRequest.report)
    val mimeType = MimeType(runRequest.mimeType)
    val params = runRequest.init.mapObject(_.remove("renderDetails"))
    // DocX render details start from an empty object, so any renderDetails in init is dropped.
    val request = Request(path, mimeType, params, renderDetails(Json.obj(), trigger, runRequest.mode))

    for
      result <- get[DocXEngine].queueReport(user, request)
      _      <- storeAndNotify(user, path, source, result)
    yield
      ReportTriggerResult(result)

  def renderDetails(json: Json, trigger: Trigger, mode: String): Json =
    // Trigger fields override same-named keys: {"triggerMode":"old","x":1} keeps x and sets
    // triggerMode to mode.
    json.deepMerge(Json.obj(
      "triggerName" -> Json.fromString(trigger.name),
      "triggerMode" -> Json.fromString(mode)))

  def buildAddRecord(path: TemplatePath, report: Report): ReportPortal.AddRecord =
    val metadata = Json.obj(
      "when" -> Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(System.currentTimeMillis.toString))),
      "report" -> Json.fromString(path),
      "filename" -> Json.fromString(report.metadata.filename),
      "length" -> Json.fromLong(report.metadata.length),
      "mimeType" -> Json.fromString(report.metadata.mimeType.value),
    )
    ReportPortal.AddRecord(report.metadata.filename, report.metadata.length, report.metadata.mimeType,
      Content(report.bytes, metadata))
