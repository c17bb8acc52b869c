package ambience.etl.chore

import java.nio.charset.StandardCharsets
import java.time.{ZoneId, ZonedDateTime}

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.xml.XML

import ambience.api.Repository
import ambience.module.{CurrentUser, UserDB}
import ambience.scheduler.util.CronExp
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.v2.jobengine.job.{IScheduler, RunJob, Schedule}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Cancelable
import monix.reactive.Observable

/**
 * The chore jobs' scheduler. Every `ambience.chore.scheduler.interval` the schedule and calendar files of the
 * repository folder `folder`, read as the user `user`, are loaded afresh; then each schedule whose cron expression
 * fired since the last look, at a time no cron expression of its calendars names, runs its job through RunJob as its
 * owner, and the job's log is written beside the schedule file (`<name>.log`). In the job files' namespace:
 * {{{
 * <chore:schedule name="nightly" job="/chore/people.job" owner="user name">
 *   <chore:cron-expression value="0 0 2 * * ?"/> <chore:calendar-ref calendar="holidays"/> <chore:param key="k">v</chore:param>
 * </chore:schedule>
 * <chore:calendar name="holidays"> <chore:cron-expression value="* * * 25 12 ?"/> </chore:calendar>
 * }}}
 */
class ChoreScheduler(config: Config) extends IScheduler with LoggingHelper2 {
  private val settings = config.getConfig("ambience.chore.scheduler")
  private val interval = settings.getDuration("interval").toMillis.millis
  /** By name: the schedule, its cron expressions, the names of its calendars, and its file. */
  private val schedules = TrieMap.empty[String, (Schedule, Seq[CronExp], Seq[String], Path)]
  private val calendars = TrieMap.empty[String, Seq[CronExp]]
  @volatile private var paused  = false
  @volatile private var running = Cancelable.empty

  def start(): Unit =
    running = Observable.intervalAtFixedRate(interval, interval)
      .scan((ZonedDateTime.now(), ZonedDateTime.now())) { case ((_, last), _) => (last, ZonedDateTime.now()) }
      .mapEval { case (from, to) => Task(if (!paused) runDue(from, to)).onErrorHandle(ex => log.error(s"Chore schedules: $ex", ex)) }
      .completedL.runAsync(_ => ())(ChoreRepository.IO)

  def pause(): Unit  = paused = true
  def resume(): Unit = paused = false
  def stop(): Unit   = running.cancel()

  def loadSchedule(file: ChoreFileObject): Unit = {
    val xml      = XML.load(file.getInputStream)
    val schedule = new Schedule(xml \@ "name", xml \@ "job", xml \@ "creator", xml \@ "owner")
    schedule.setParameters((xml \ "param").map(p => (p \@ "key") -> p.text).toMap.asJava)
    schedules.put(schedule.getName, (schedule, (xml \ "cron-expression").map(c => cron(c \@ "value")),
      (xml \ "calendar-ref").map(_ \@ "calendar"), file.getPath))
  }

  def loadCalendar(file: ChoreFileObject): Unit = {
    val xml = XML.load(file.getInputStream)
    calendars.put(xml \@ "name", (xml \ "cron-expression").map(c => cron(c \@ "value")))
  }

  def removeSchedule(jobName: String): Unit = schedules.filterInPlace { case (_, s) => s._1.getJobName != jobName }

  def removeCalendar(calendarName: String): Unit = calendars.remove(calendarName)

  private def cron(value: String) = new CronExp(value, ZoneId.systemDefault())

  /** The folder's files loaded afresh, then the schedules due after `from` and not after `to` run one after another. */
  def runDue(from: ZonedDateTime, to: ZonedDateTime): Unit = {
    user(settings.getString("user")).foreach(reader => CurrentUser.withUser(reader) {
      val files = ChoreRepository.getFile(settings.getString("folder")).toList.flatMap(_.getChildren)
      schedules.clear()
      calendars.clear()
      for ((ext, load) <- List[(String, ChoreFileObject => Unit)]("calendar" -> loadCalendar, "schedule" -> loadSchedule);
           file <- files if file.getExtension == ext)
        Try(load(file)).failed.foreach(ex => log.warn(s"Can't load ${file.getPathString}: $ex"))
    })
    for ((schedule, crons, calendarNames, path) <- schedules.values
         if crons.flatMap(_.getTimeAfter(from)).exists(t => !t.isAfter(to) &&
           !calendarNames.flatMap(calendars.get).flatten.exists(_.getTimeAfter(t.minusSeconds(1)).contains(t))))
      Try(run(schedule, path.withExtension(".log"))).failed.foreach(ex => log.error(s"Schedule ${schedule.getName}: $ex", ex))
  }

  private def run(schedule: Schedule, logPath: Path): Unit = user(schedule.getOwner) match {
    case Some(owner) =>
      val text = CurrentUser.withUser(owner)(Try(ChoreRepository.getFile(schedule.getJobName)
        .fold(s"ERROR Can't find job ${schedule.getJobName}")(RunJob.apply(_, schedule.getParameters).getLog))
        .fold(ex => s"ERROR $ex", identity))
      Elixir.get[Repository].writeFileT(owner, logPath, text.getBytes(StandardCharsets.UTF_8)).runSyncUnsafe()(ChoreRepository.IO, implicitly)
    case None => log.warn(s"Schedule ${schedule.getName}: owner ${schedule.getOwner} not found")
  }

  /** The enabled user of the name. */
  private def user(name: String): Option[UserDB.User] =
    Option.when(name.nonEmpty)(Elixir.get[UserDB].getUserByName(name).runSyncUnsafe()(ChoreRepository.IO, implicitly))
      .flatten.filter(_.enabled)
}
