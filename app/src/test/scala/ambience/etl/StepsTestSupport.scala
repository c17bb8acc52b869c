package ambience.etl

import scala.concurrent.duration._

import ambience.api.{ChainRunner, Jobs}
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.api.Jobs.{JobDefinition, RunRequest}
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.BsonArray
import org.mongodb.scala.bson.collection.immutable.Document
import EtlTestSupport._

/** Chains of the record-transform steps run by the running program: its ChainRunner, or as a job whose log is kept. */
object StepsTestSupport {

  /** A step's settings, from JSON text. */
  def s(stepType: String, json: String): (String, Json) = stepType -> parse(json).toOption.get

  /** The records out of a chain of the steps, run by the program's ChainRunner on the records. */
  def run(steps: (String, Json)*)(records: Document*): List[Document] = {
    ready
    Elixir.get[ChainRunner]
      .runChain(user, "steps test", steps.toList.map { case (t, j) => ChainStep(ChainStepType(t), j) }, Observable.fromIterable(records))
      .toListL.runSyncUnsafe(60.seconds)
  }

  final case class JobRun(job: JobDefinition, results: List[Document], log: List[String])

  /** The chain stored as a chain set and started as a job on the records (JSON objects); its results and log. */
  def runJob(name: String, records: Json*)(steps: (String, Json)*): JobRun = {
    ready
    val jobs  = Elixir.get[Jobs]
    val input = step("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> Json.fromValues(records)))
    store(chainSet(s"cs-$name", name, chain("main", (input +: steps.map { case (t, j) => step(t, j) })*)))
    val started = jobs.startJob(user, RunRequest(s"cs-$name", "main", Json.obj(), None, "etl-web")).runSyncUnsafe(30.seconds)
    val done = Iterator.continually {
      Thread.sleep(100)
      jobs.getJobsByOwner(user.name).filter(_.id == started.id).firstOptionL.runSyncUnsafe(10.seconds)
    }.take(600).collectFirst { case Some(jd) if jd.stopped.isDefined => jd }.get
    val results = jobs.getResults(done.id, 0, None).toListL.runSyncUnsafe(10.seconds)
    val log = jobs.getLogs(done.id, 0, None).runSyncUnsafe(10.seconds).get[BsonArray]("records").toList
      .flatMap(_.getValues.toArray.toList).map(_.asInstanceOf[BsonDocument].getString("message").getValue)
    JobRun(done, results, log)
  }
}
