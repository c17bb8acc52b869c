package ambience
package scheduler

import java.time.ZonedDateTime

import scala.concurrent.duration._

import ambience.framework.{ElxFrameJs, SharedManager}
import ambience.gravity.GravityHelper._
import ambience.module.{Module, ProjectConfig, UserDB}
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.scheduler.Model.Trigger
import ambience.scheduler.report.{LoadJobInfo, ReportUtils}
import ambience.scheduler.status.StatusManager
import ambience.scheduler.util.{CronExp, CronUtil}
import ambience.util.ONConverter
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute.{all, path, pathOnly, pathPrefix}
import com.alvator.gravity.{GravityResponse, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Runs reports on a schedule: triggers (a cron expression and a report request) are saved and
 * listed here, and each minute the enabled triggers whose cron fired run their report as their
 * owner, the result going to the report portal with a notice. Also shows the status and logs of
 * the scheduled ETL and report jobs.
 */
class SchedulerModule(projectConfig: ProjectConfig) extends Module with LoggingHelper2 {
  import UserDB.User

  val id   = "scheduler"
  val name = "Scheduler"
  val url  = s"$id/index.html"

  lazy val triggers      = new SharedManager("Scheduler-Triggers", ".trigger.json")
  lazy val statusManager = new StatusManager(this)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript  = "js/elx-scheduler-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,scheduler};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  lazy val route: Handler = GravitySystem.fromRoutes(List(
    path("index.html", withModUser(id)(buildIndexHtml(codeLoader, id, _))),
    pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic, _))),
    codeLoader.route,
    all(withModUser(id)(user => GravitySystem.fromRoutes(routes(user))))
  ))

  def routes(user: User) = List(
    pathOnly(POST, "save", withJsonBody(json => _ => save(user, json))),
    pathOnly(GET, "status", _ => statusManager.loadStatus(user).map(list => GravityResponse.json(Json.fromValues(list)))),
    pathPrefix(GET, "logs", seg1(jobId => _ => statusManager.loadLogs(user, jobId.value).map(GravityResponse.json))),
    pathPrefix(GET, "job", seg1(jobId => _ => LoadJobInfo(user, jobId.value).map(_.fold(NotFoundResponse)(GravityResponse.json)))),
    path(GET, "data", _ => triggers(SharedManager.GetAll(user)).map(reply)),
    path(GET, "data/*", seg1(tid => _ => triggers(SharedManager.Get(user, tid.value)).map(reply))),
    path(POST, "data-delete/*", seg1(tid => _ => triggers(SharedManager.Delete(user, tid.value)).map(reply)))
  )

  private def reply(result: Either[com.alvator.arch.LogMessage, Json]): GravityResponse =
    result.fold(toResponse, GravityResponse.json)

  /** Saves the trigger, owned by the user, if its cron expression is valid. */
  def save(user: User, json: Json): Task[GravityResponse] =
    json.deepMerge(Json.obj("owner" -> Json.fromString(user.id))).as[Trigger] match {
      case Right(t) if t._id.trim.isEmpty        => BadRequestResponseT("Missing _id")
      case Right(t) if !CronUtil.isValidCron(t.cron) => BadRequestResponseT(s"Invalid cron expression: ${t.cron}")
      case Right(t) =>
        triggers(SharedManager.Update(user, t._id, t.asJson)).map(reply)
      case Left(err) => BadRequestResponseT(err.getMessage)
    }

  /** The enabled triggers whose cron fires after `from` and not after `to`, run one after another. */
  def runDue(from: ZonedDateTime, to: ZonedDateTime): Task[Int] =
    for {
      cltn <- Collections.triggersCltnT
      all  <- cltn.findO(CodexFilter.All).toListL.map(_.flatMap(doc => io.circe.parser.decode[Trigger](doc.toJson()).toOption))
      due   = all.filter(t => t.enabled && SchedulerModule.firesBetween(t.cron, from, to))
      _    <- Task.traverse(due)(run)
    } yield due.size

  def run(trigger: Trigger): Task[Unit] =
    Elixir.get[UserDB].getUserById(trigger.owner).flatMap {
      case Some(user) if user.enabled => ReportUtils.runReportJob(user, trigger, trigger.report).map(_ => ())
      case _                          => log.warnT(s"Trigger ${trigger.name}: owner ${trigger.owner} not found")
    }.onErrorHandleWith(ex => Task(log.error(s"Trigger ${trigger.name} failed: $ex", ex)))

  // each minute, the triggers due since the last minute
  Observable.intervalAtFixedRate(1.minute, 1.minute)
    .scan((ZonedDateTime.now(), ZonedDateTime.now())) { case ((_, last), _) => (last, ZonedDateTime.now()) }
    .mapEval { case (from, to) => runDue(from, to).onErrorHandle { ex => log.error(s"Scheduler check failed: $ex", ex); 0 } }
    .completedL.runAsyncAndForget(Scheduler.global)
}

object SchedulerModule {
  def bsonToJsonObj(doc: BsonDocument): Json = ONConverter.bsonToRelaxedJson(Document(doc))

  /** Whether the cron expression has a fire time after `from` and not after `to`. */
  def firesBetween(cron: String, from: ZonedDateTime, to: ZonedDateTime): Boolean =
    new CronExp(cron, from.getZone).getTimeAfter(from).exists(t => !t.isAfter(to))
}
