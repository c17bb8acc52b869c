package ambience.queue

import ambience.queue.QueueManager.JobException
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.arch.ioc.Container
import com.alvator.codex.{CodexDB, CodexFilter, CodexUpdate}
import com.typesafe.config.Config
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.util.{PriorityQueue, UUID}
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._

/**
 * The system's job queue. A request names its "jobType" (run by the JobRunner configured for it
 * in `ambience.queue.runners`), may set "jobPriority" (higher first) and "runAfter" (a date); at
 * most `ambience.queue.workers` jobs run at once, the others wait their turn. `run` answers with
 * the runner's reply; a reply holding an "error" fails with a JobException. Each job is recorded in
 * the collection JobQueue (request, status Queued/Running/Replied/Failed, history, result).
 */
class SystemQueueManager(config: Config, clock: Clock) extends LoggingHelper2 {

  val runnerClasses: Map[String, String] = ConfigUtil.getStringMap(config, "ambience.queue.runners")
  val workers: Int                       = config.getInt("ambience.queue.workers")

  // runners are built on first use, their constructor parameters taken from Elixir
  private lazy val container = new Container(Some(Elixir.container))
  private val runners        = TrieMap[String, JobRunner]()

  private final case class Waiting(priority: Int, seq: Long, start: () => Unit)
  private val waiting = new PriorityQueue[Waiting](
    (a: Waiting, b: Waiting) => if (a.priority != b.priority) b.priority.compare(a.priority) else a.seq.compare(b.seq))
  private val seq  = new AtomicLong()
  private var free = workers

  def run(request: Document): Task[Document] = {
    val id = BsonString(UUID.randomUUID().toString)
    (for {
      _        <- jobsT.flatMap(_.insertOneT(Document("_id" -> id, "request" -> request.toBsonDocument,
                    "status" -> BsonString("Queued"), "history" -> BsonArray(event("Queued")))))
      jobType  <- Task.fromEither(request.get[BsonString]("jobType").map(_.getValue).toRight(new JobException("Missing jobType")))
      runner   <- Task(getRunner(jobType)).flatMap {
                    case Some(r) => Task.now(r)
                    case None    => Task.raiseError(new JobException(s"No runner for job type $jobType"))
                  }
      _        <- waitUntil(request.get[BsonDateTime]("runAfter").map(_.getValue))
      priority  = request.get[BsonInt32]("jobPriority").map(_.getValue).getOrElse(QueueUtil.DefaultPriority)
      reply    <- acquire(priority).bracket(_ => record(id, "Running", "Started") >> runner.run(request))(_ => Task(release()))
      checked  <- reply.get[BsonString]("error") match {
                    case Some(err) => Task.raiseError(new JobException(err.getValue))
                    case None      => Task.now(reply)
                  }
      _        <- record(id, "Replied", "Finished", CodexUpdate.Set("result", reply.toBsonDocument))
    } yield checked).onErrorHandleWith { ex =>
      record(id, "Failed", "Finished", CodexUpdate.Set("error", BsonString(String.valueOf(ex.getMessage)))) >> Task.raiseError(ex)
    }
  }

  // Each job as the scheduler's status reads it (collection JobQueue): its request, status, history and result
  private lazy val jobsT = Elixir.get[CodexDB].getCodexCollection("JobQueue").memoize

  private def event(action: String) = BsonDocument("action" -> BsonString(action), "at" -> BsonDateTime(clock.now()))

  private def record(id: BsonString, status: String, action: String, more: CodexUpdate*): Task[Unit] =
    jobsT.flatMap(_.updateOneT(CodexFilter.Eq("_id", id), CodexUpdate.Combine(
      (CodexUpdate.Set("status", BsonString(status)) +: CodexUpdate.Push("history", event(action)) +: more)*))).void

  def getRunner(jobType: String): Option[JobRunner] =
    runnerClasses.get(jobType).map(name => runners.getOrElseUpdate(jobType, build(name)))

  private def build(className: String): JobRunner = container.synchronized {
    val cls = Class.forName(className).asInstanceOf[Class[JobRunner]]
    container.register(cls, cls)
    container.get(cls)
  }

  private def waitUntil(optWhen: Option[Long]): Task[Unit] =
    optWhen.map(_ - clock.now()).filter(_ > 0) match {
      case Some(ms) => Task.sleep(ms.millis)
      case None     => Task.unit
    }

  // Takes a worker slot, waiting behind jobs of higher priority or queued earlier
  private def acquire(priority: Int): Task[Unit] = Task.cancelable0[Unit] { (_, cb) =>
    val w = Waiting(priority, seq.incrementAndGet(), () => cb.onSuccess(()))
    val startNow = synchronized {
      if (free > 0) { free -= 1; true }
      else { waiting.add(w); false }
    }
    if (startNow) w.start()
    Task(synchronized(waiting.remove(w))).void
  }

  private def release(): Unit = {
    val next = synchronized {
      val w = waiting.poll()
      if (w == null) free += 1
      Option(w)
    }
    next.foreach(_.start())
  }
}
