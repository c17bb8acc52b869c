/*
 * Starts ETL jobs in the background. run resolves the owner, loads the chainset and checks that it
 * is enabled, then runContinuous builds the chain, adds start-up logging, record indexing and
 * progress notification, and launches it through the Lifecycle. It returns a RunningJob whose kill
 * switch cancels that launch. On completion, error or cancellation, the runningJobCount
 * incremented when the initial records are subscribed is decremented. The callback's endData and
 * finished are then called, and the job logger is finalised and closed.
 */
package ambience.etl.runtime

import ambience.api.Jobs.{JobDefinition, JobId}
import ambience.api.Lifecycle
import ambience.etl.{ChainSetId, ETLChainSet, ETLConfig, ETLLogger, ETLPosition, ETLRecord, JobLogger, MultipleLogger, NoLogger, ServerETLLogger}
import ambience.etl.job.ChainBuilder
import ambience.module.UserDB.User
import cats.effect.ExitCase
import com.alvator.arch.{Clock, Finished, LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{ErrorEx, Warn}
import com.alvator.codex.CodexDB
import com.alvator.json.JsonHelper
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.atomic.AtomicInt
import monix.reactive.Observable

import scala.concurrent.duration._
import ambience.SystemScheduler
import com.alvator.arch.Elixir

object RunJob extends LoggingHelper2 {
  implicit val scheduler: Scheduler = SystemScheduler.global

  /**
   * Shared across all jobs; here it is only changed by the subscribe and end handlers and read for
   * log messages.
   */
  val runningJobCount = AtomicInt(0)

  sealed trait FinishState {
    def value: String
    def msg: LogMessage
  }
  object FinishState {
    case object Completed extends FinishState {
      val value = "Completed"
      val msg: LogMessage = LogMessage.None
    }
    case object Cancelled extends FinishState {
      val value = "Cancelled"
      val msg: LogMessage = Warn("Job Cancelled")
    }
    /**
     * value carries the exception message, so a null message yields "Error: null".
     */
    case class Error(ex: Throwable) extends FinishState {
      val value = s"Error: ${ex.getMessage}"
      val msg: LogMessage = ErrorEx("Run error", ex)
    }
  }

  val ContinuousChunkSize   = 50
  val ContinuousChunkWindow = 5.seconds

  /**
   * At each end of a job, endData is called before finished, in that order.
   */
  trait Callback {
    def progress(user: User, id: JobId, docs: Seq[ETLRecord]): Task[Finished]
    def endData(user: User, id: JobId): Task[Finished]
    def finished(user: User, id: JobId, state: FinishState): Task[Finished]
  }

  /**
   * Each step runs only if the previous one succeeded. A missing user, a failed load or a disabled
   * chainset fails the Task before any counter or logger is touched.
   */
  def run(jobManager: JobManager, jd: JobDefinition, callback: Callback): Task[RunningJob] = {
    val prefix = Prefix(jd.owner, jd.id)

    def loadChainSet(user: User): Task[ETLChainSet] =
      jobManager.loadChainset(user, ChainSetId(jd.chainSetId))

    def logChainsetLoaded: Task[Finished] = logInfo(s"$prefix chainset ${jd.chainSetId} loaded")

    // a disabled chainset may still be run from the designer
    def checkEnabled(chainSet: ETLChainSet): Task[Unit] = {
      if (chainSet.enabled || jd.mode == "etl-designer")
        Task.now(())
      else Task.raiseError(new RuntimeException("Chainset disabled"))
    }

    for {
      user        <- jobManager.getUser(jd.ownerId)
      chainSet    <- loadChainSet(user)
      _           <- logChainsetLoaded
      _           <- checkEnabled(chainSet)
      runningJob  <- runContinuous(jd.id, user, chainSet, callback, jd.chainName, jd.init, jd.stepCount)
      _           <- logInfo(s"$prefix runContinuous completed")
    } yield (runningJob)
  }

  /**
   * The two logging flags pick the logger. With both set, messages go to both the server log and
   * the job log. The database is looked up lazily, so only when a JobLogger is actually built.
   */
  private def buildLogger(user: User, id: JobId): ETLLogger = {
    lazy val codexDB = Elixir.get[CodexDB]
    val clock        = Elixir.get[Clock]
    (ETLConfig.Logging.WriteToServerLog, ETLConfig.Logging.WriteToJobLog) match {
      case (true, true) =>
        new MultipleLogger(
          new ServerETLLogger(user, id),
          new JobLogger(codexDB, clock, id)
        )
      case (true, false)  => new ServerETLLogger(user, id)
      case (false, true)  => new JobLogger(codexDB, clock, id)
      case (false, false) => NoLogger
    }
  }

  private def runContinuous(id: JobId,
                            user: User,
                            chainSet: ambience.etl.ETLChainSet,
                            callback: Callback,
                            chainName: String,
                            init: Json,
                            stepCount: Option[Int]
  ): Task[RunningJob] = {
    val logger = buildLogger(user, id)
    val prefix = Prefix(user.name, id)

    // The error is written through jobLogError before the callbacks and again via errorT
    // afterwards. closeT comes last so that nothing writes to a closed logger.
    def onError(ex: Throwable): Task[Finished] = {
      Task(runningJobCount.decrement()).flatMap(
        _ => jobLogError(logger, chainName, ex).flatMap( 
        _ => logInfo(s"$prefix onError").flatMap(
        _ => callback.endData(user, id).flatMap(
        _ => callback.finished(user, id, FinishState.Error(ex)).flatMap(
        _ => logger.errorT("Job error: " + ex.getMessage, ex).flatMap(
        _ => logger.closeT().map(
        _ => Finished))))))
      )
    }
    // logInfo takes its message by name, so the count shown here is read after the decrement.
    val onComplete = 
      Task(runningJobCount.decrement()).flatMap(  
      _ => logInfo(s"$prefix onComplete (${runningJobCount.get()} still running)").flatMap(  
      _ => callback.endData(user, id).flatMap(
      _ => callback.finished(user, id, FinishState.Completed).flatMap(
      _ => logger.completeT().flatMap(
      _ => logger.closeT().map(
      _ => Finished))))))
    val onCancel = 
      Task(runningJobCount.decrement()).flatMap(  
      _ => logInfo(s"$prefix onCancel").flatMap(  
      _ => callback.endData(user, id).flatMap(
      _ => callback.finished(user, id, FinishState.Cancelled).flatMap(
      _ => logger.cancelT().flatMap(
      _ => logger.closeT().map(
      _ => Finished))))))

    val builder = new ChainBuilder(chainSet, logger, user)

    // buildChain returns an Either; Left takes the failure branch further down without starting
    // anything.
    builder.buildChain(None, chainName, stepCount) match {
      case Right(flow) =>
        val initRecords = buildInitRecords(prefix, init)

        log.info(s"$prefix runContinuous($chainName,$stepCount) (${runningJobCount.get()} already running)")
        val notifier = new Notifier(callback, user, id)

        // guaranteeCase maps how the stream ended onto one of the three handlers. ignoreElements
        // plus toListL turns the stream into a Task that yields an empty list. onErrorRecover only
        // catches Exception subclasses, logging them and returning Nil, so other Throwables still
        // fail the task.
        val task = flow
          .andThen { o => o.doOnStart(_ => logger.initT()) }
          .andThen(RecordIndex())
          .andThen(notifier.flow)
          .apply(initRecords.doOnSubscribe(Task(runningJobCount.increment())))
          .guaranteeCase(
            _ match {
              case ExitCase.Completed => onComplete.void
              case ExitCase.Error(ex) => onError(ex).void
              case ExitCase.Canceled  => onCancel.void
            }
          )
          .ignoreElements
          .toListL
          .onErrorRecover { case ex: Exception =>
            log.error(s"$prefix runContinuousError($chainName,$stepCount): $ex", ex)
            Nil
          }

        // runToFuture starts the job at once, so run returns while it is still working. The later
        // "runContinuous completed" log only means the job was launched.
        val running = Elixir.get[Lifecycle].runJob(task).runToFuture

        // The internal log write is fired without waiting, then the running future is cancelled.
        val killSwitch = new KillSwitch {
          def shutdown(): Unit = {
            logger.internalInfoT(s"$prefix Cancel requested").runToFuture
            log.info(s"$prefix Cancel requested")
            running.cancel()
          }
        }
        Task.now(RunningJob(id, killSwitch, logger))

      case Left(msg) =>
        // The Task fails with a RuntimeException carrying msg.msg after the error has been logged
        // to both the job and the server log.
        logger.internalErrorT(s"$prefix Error building chain: $msg").map { _ =>
            log.error(s"$prefix Error building chain: $msg")
            throw new RuntimeException("Error building chain: " + msg.msg)
        }
    }
  }

  /**
   * An object becomes one record of its compact JSON, and an array one record per element. For
   * example, [1,{"b":2}] gives {"value":1} and {"b":2}, while an empty array gives no records at
   * all. Any other scalar, such as 5, gives {"value":5}.
   */
  def buildInitRecords(prefix: String, json: Json): Observable[ETLRecord] = {
    log.info(s"$prefix buildInitRecords: " + JsonHelper.trimStrings(20)(json).noSpaces)
    if (json.isObject) Observable.now(ETLRecord(json.noSpaces))
    else if (json.isArray) Observable.fromIterable(json.asArray.getOrElse(Vector.empty).map(buildDocument))
    else Observable.now(buildDocument(json))
  }

  // non-objects must be wrapped in an object
  def buildDocument(json: Json): ETLRecord =
    if (json.isObject) ETLRecord(json.noSpaces) else ETLRecord(Json.obj("value" -> json).noSpaces)

  def jobLogError(logger: ETLLogger, chainName: String, ex: Throwable): Task[Unit] = {
    // The position names only the chain, with an empty string and 0 for its other fields.
    val pos: ETLPosition = ETLPosition(chainName, "", 0)
    logger.errorT(pos, "Unhandled error", ex)
  }

  /**
   * The message is evaluated only when the Task runs, not when it is built.
   */
  def logInfo(msg: => String): Task[Finished] =
    Task {
      log.info(msg)
      Finished
    }
}
