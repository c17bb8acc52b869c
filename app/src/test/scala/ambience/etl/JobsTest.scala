/*
 * Starts chains as background jobs through the Jobs service and polls their definitions until they
 * stop. It then checks status, record count, results, logs, the running list, stopping and
 * deleting. jobs is lazy, so ready starts the program before the service is looked up.
 */
package ambience.etl

import scala.concurrent.duration._

import ambience.api.Jobs
import ambience.api.Jobs.{JobDefinition, JobId, RunRequest}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString}
import EtlTestSupport._

/** Jobs are run through the Jobs service of the running program: no route of the tree serves them. */
class JobsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  lazy val jobs: Jobs = { ready; Elixir.get[Jobs] }

  /**
   * The definition is searched among the jobs owned by the test user's name, and is None once the
   * job has been deleted.
   */
  def job(id: JobId): Option[JobDefinition] = jobs.getJobsByOwner(user.name).filter(_.id == id).firstOptionL.runSyncUnsafe(10.seconds)

  def waitStopped(id: JobId): JobDefinition =
    // Polls every 100 ms, up to 300 times (about 30 seconds), until stopped is set. The final .get
    // throws if the job never stops.
    Iterator.continually { Thread.sleep(100); job(id) }.take(300).collectFirst { case Some(jd) if jd.stopped.isDefined => jd }.get

  test("a chain started as a job runs in the background; its results and log are kept") {
    store(chainSet("cs-job", "Job", chain("main", step("json.Record", Json.obj("merge" -> Json.fromString("override"),
      "json" -> Json.arr(Json.obj("n" -> Json.fromInt(1)), Json.obj("n" -> Json.fromInt(2))))))))
    // The init object {i:1} is the one input record, which json.Record merges with each of its two
    // items. That gives recordCount 2, with both results carrying i=1.
    val jd = jobs.startJob(user, RunRequest("cs-job", "main", Json.obj("i" -> Json.fromInt(1)), None, "etl-web"))
      .runSyncUnsafe(30.seconds)
    val done = waitStopped(jd.id)
    assertEquals(done.status, "Completed")
    assertEquals(done.recordCount, 2L)
    assert(jobs.getRecentJobs(1.minute).exists(_.id == jd.id).firstL.runSyncUnsafe(10.seconds))
    val results = jobs.getResults(jd.id, 0, None).toListL.runSyncUnsafe(10.seconds)
    assertEquals(results.map(d => (d.get[BsonInt32]("i").map(_.getValue), d.get[BsonInt32]("n").map(_.getValue))), List((Some(1), Some(1)), (Some(1), Some(2))))
    val logs = jobs.getLogs(jd.id, 0, None).runSyncUnsafe(10.seconds)
    // getLogs answers one document whose "records" array holds the log entries, each with a
    // message string.
    val messages = logs.get[org.mongodb.scala.bson.BsonArray]("records").get.getValues.toArray.toList
      .map(_.asInstanceOf[org.bson.BsonDocument].getString("message").getValue)
    assert(messages.exists(_.startsWith("Started")) && messages.contains("Completed"), messages)
  }

  test("a running job is listed as running, can be stopped, then deleted") {
    val thousand = Json.fromValues((1 to 1000).map(i => Json.obj("n" -> Json.fromInt(i))))
    val each = step("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> thousand))
    // Two json.Record steps of 1000 items each turn one input into 1,000,000 records, so the job
    // is still running when it is listed and stopped.
    store(chainSet("cs-long", "Long", chain("main", each, each)))
    val jd = jobs.startJob(user, RunRequest("cs-long", "main", Json.obj(), None, "etl-web"))
      .runSyncUnsafe(30.seconds)
    assert(jobs.getRunningJobs().exists(_.id == jd.id).firstL.runSyncUnsafe(10.seconds))
    jobs.stopJob(user, jd.id).runSyncUnsafe(10.seconds)
    // A stopped job should end with status "Cancelled"; after deletion the owner's list no longer
    // has it.
    assertEquals(waitStopped(jd.id).status, "Cancelled")
    jobs.deleteJob(user, jd.id).runSyncUnsafe(10.seconds)
    assertEquals(job(jd.id), None)
  }
}
