/*
 * Turns run requests into job definitions, records each job's start in the results store and hands
 * the job to a JobManager. It also answers queries about jobs, results and logs by passing them to
 * JobManager and JobResults. startJob and both runBatch variants mint a fresh random id, build a
 * definition stamped with the current clock, and register results before the manager runs the job.
 * run instead loads a chainset and streams records through one chain without creating a job. Both
 * collaborators are constructed with this instance as their host.
 */
package ambience.etl

import java.util.UUID.randomUUID

import ambience.api.{Jobs, Lifecycle}
import ambience.etl.job.ChainBuilder
import ambience.etl.runtime.{JobHost, JobManager, JobResults}
import ambience.module.UserDB.User
import com.alvator.arch.{Clock, Elixir, Finished, LoggingHelper2}
import com.alvator.arch.info.RunInfo
import com.alvator.codex.CodexDB
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration.FiniteDuration

class JobsAPI(val codexDB: CodexDB,
              val runInfo: RunInfo) extends Jobs with JobHost with LoggingHelper2 {
  import Jobs._

  /**
   * Implicit scheduler used to run the Monix tasks and observables built here.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  val jobManager = new JobManager(this)
  val jobResults: ETLResults = new JobResults(this)

  /**
   * Lazy, so the config is read only when the first job definition is built.
   */
  lazy val systemId: String = Elixir.get[Config].getString("ambience.systemId")

  def startJob(user: User, runRequest: RunRequest): Task[JobDefinition] = {
    val id = JobId(randomUUID.toString)
    val jd = buildJobDefinition(id, user, runRequest)

    val task =
      for {
        _ <- jobResults.start(user, jd.id)
        _ <- jobManager.start(jd)
        _ <- Task { log.info("start completed ok") }
      } yield jd

    // The whole start sequence runs under the Lifecycle. On failure it logs, calls
    // removeOnErrorStarting for the new id, and rethrows, so the returned Task fails with the
    // original error.
    Elixir.get[Lifecycle].runJob(task).onErrorHandle { ex =>
      log.info(s"start completed failed with $ex")
      jobResults.removeOnErrorStarting(jd.id)
      throw ex
    }
  }

  def run(user: User, chainset: String, chainName: String, init: Observable[ETLRecord]): Observable[ETLRecord] = {
    Observable.fromTask(jobManager.loadChainset(user, ChainSetName(chainset))).flatMap { chainSet =>
      val builder = new ChainBuilder(chainSet, DefaultETLLogger, user)

      // A Left from buildChain becomes a failed stream. A Right is a flow function applied to the
      // caller's init records.
      builder.buildChain(None, chainName, None) match {
        case Right(flow) => flow(init)
        case Left(err) => Observable.raiseError(new RuntimeException("Error building chain: " + err.msg))
      }
    }
  }

  def runBatch(user: User, runRequest: RunRequest): Task[JobDefinition] = {
    val id = JobId(randomUUID.toString)
    val jd = buildJobDefinition(id, user, runRequest)

    for {
      _ <- Elixir.get[Lifecycle].runJob(jobResults.start(user, jd.id))
      // The start callback here finishes at once, with no extra work.
      _ <- jobManager.runBatch(jd, _ => Task.now(Finished))
      // The definition is re-read after the batch so the caller sees its latest state. If the
      // manager no longer has it, the locally built definition is returned.
      finalJD <- jobManager.get(jd.id)
    } yield finalJD.getOrElse(jd)
  }

  def runBatch(user: User, runRequest: RunRequest, onStart: JobDefinition => Task[Finished]): Task[JobDefinition] = {
    val id = JobId(randomUUID.toString)
    val jd = buildJobDefinition(id, user, runRequest)

    for {
      _ <- Elixir.get[Lifecycle].runJob(jobResults.start(user, jd.id))
      _ <- jobManager.runBatch(jd, onStart)
      finalJD <- jobManager.get(jd.id)
    } yield finalJD.getOrElse(jd)
  }

  def stopJob(user: User, id: JobId): Task[Finished] = jobManager.stop(user, id).map(_ => Finished)

  def getJobs(chainSetId: String): Observable[JobDefinition] = jobManager.getJobsInChain(chainSetId)

  def getRunningJobs(): Observable[JobDefinition] = jobManager.getRunning()

  def getRecentJobs(within: FiniteDuration): Observable[JobDefinition] = jobManager.getRecent(within)

  def getJobsByOwner(owner: String): Observable[JobDefinition] = jobManager.getByOwner(owner)

  def getRecentJobsByOwner(owner: String, within: FiniteDuration): Observable[JobDefinition] =
    jobManager.getRecentByOwner(owner, within)

  def getResults(id: JobId, from: Int, optCount: Option[Int]): Observable[Document] =
    jobResults.getResults(id, from, optCount)

  def getLogs(id: JobId, from: Int, optCount: Option[Int]): Task[Document] =
    jobResults.getLogs(id, from, optCount).map { results =>
      Document("total" -> results.total, "records" -> results.docs)
    }

  def deleteJob(user: User, id: JobId): Task[Finished] =
    // Deletion is refused while the manager reports the job as running.
    if (!jobManager.isRunning(id))
      jobResults.delete(user, id)
    else Task.raiseError(new RuntimeException(s"Can't delete job $id while it is running."))

  def notifyOwner(id: JobId): Task[Finished] = {
    log.debug(s"notifyOwner $id")

    jobManager.get(id).map {
      case Some(jd) =>
        // A running message is built only for "etl-designer" jobs, and it is only logged. Every
        // path yields Finished; a missing definition just logs a warning.
        if (jd.mode == "etl-designer") {
          val msg = RunningMessage("etl-running", Helpers.running(jd))
          log.debug(s"notifyOwner(${jd.owner},$msg")
        }
        Finished
      case None =>
        log.warn(s"Can't notify $id - JobDefinition not found")
        Finished
    }
  }

  private def buildJobDefinition(id: JobId, user: User, runRequest: RunRequest): JobDefinition = {
    val now = Elixir.get[Clock].now

    // The name set holds the user's enabled role names plus the user's own name. The clock reading
    // fills two fields. The label appends the step range when stepCount is set: chain "load" with
    // Some(3) gives "load[1-3]", and None gives "load".
    JobDefinition(id,
      systemId,
      runInfo.runId,
      user.id,
      user.name,
      user.roles.filter(_.enabled).map(_.name) ++ Set(user.name),
      runRequest.chainSetId,
      runRequest.chainName,
      runRequest.init,
      runRequest.stepCount,
      runRequest.mode,
      now,
      now,
      None,
      0,
      s"${runRequest.chainName}${runRequest.stepCount.map(s => s"[1-$s]").getOrElse("")}",
      "")
  }
}
