package ambience.api

import ambience.etl.ETLRecord
import ambience.module.UserDB.User
import com.alvator.arch.Finished
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration.FiniteDuration

/** ETL jobs: chains run in the background, with their results and logs kept per job. */
trait Jobs {
  import Jobs._

  def startJob(user: User, runRequest: RunRequest): Task[JobDefinition]

  def run(user: User, chainset: String, chainName: String, init: Observable[ETLRecord]): Observable[ETLRecord]

  /** Runs the job to its end; the definition comes back as it stands then. */
  def runBatch(user: User, runRequest: RunRequest): Task[JobDefinition]

  def runBatch(user: User, runRequest: RunRequest, onStart: JobDefinition => Task[Finished]): Task[JobDefinition]

  def stopJob(user: User, id: JobId): Task[Finished]

  def getJobs(chainSetId: String): Observable[JobDefinition]

  def getRunningJobs(): Observable[JobDefinition]

  def getRecentJobs(within: FiniteDuration): Observable[JobDefinition]

  def getJobsByOwner(owner: String): Observable[JobDefinition]

  def getRecentJobsByOwner(owner: String, within: FiniteDuration): Observable[JobDefinition]

  def getResults(id: JobId, from: Int, optCount: Option[Int]): Observable[Document]

  /** A document holding "total" (count of log entries) and "records" (the entries asked for). */
  def getLogs(id: JobId, from: Int, optCount: Option[Int]): Task[Document]

  def deleteJob(user: User, id: JobId): Task[Finished]

  def notifyOwner(id: JobId): Task[Finished]
}

object Jobs {
  /** A job's id; it also names the job's temporary results collection. */
  type JobId = String

  object JobId {
    def apply(id: String): JobId = id
  }

  extension (jobId: JobId) def id: String = jobId

  final case class JobDefinition(
    id: JobId,
    systemId: String,
    runId: Int,
    ownerId: String,
    owner: String,
    groups: Set[String],
    chainSetId: String,
    chainName: String,
    init: Json,
    stepCount: Option[Int],
    mode: String,
    started: Long,
    lastUpdate: Long,
    stopped: Option[Long],
    recordCount: Long,
    description: String,
    status: String
  )

  /** stepCount runs only the first steps of the chain; mode tells who asked (e.g. "etl-designer"). */
  final case class RunRequest(
    chainSetId: String,
    chainName: String,
    init: Json,
    stepCount: Option[Int],
    mode: String
  )
}
