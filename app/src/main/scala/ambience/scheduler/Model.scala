package ambience.scheduler

import ambience.api.ReportEngine
import io.circe.Json

object Model {
  /**
   * A schedule: when `cron` fires (seconds minutes hours day-of-month month day-of-week), an enabled
   * trigger runs its report as its owner.
   */
  final case class Trigger(_id: String, name: String, cron: String, enabled: Boolean, owner: String, report: RunReportRequest)
}

/** A report to run: its path in the repository, the mime type wanted, the parameters (init) and the mode named in the run. */
final case class RunReportRequest(report: String, mimeType: String, init: Json = Json.obj(), mode: String = "scheduled")

/** What a trigger's run gave. */
sealed trait TriggerResult

final case class ReportTriggerResult(result: ReportEngine.Result) extends TriggerResult
