/*
 * Runs a Designer ETL chain for a user and streams its output back as the response. apply loads
 * the raw chain set, passes it through ImportResolver and hands it to run, which makes a fresh job
 * id and logger, builds the named chain and feeds it the initial records. wrap turns the record
 * stream into a response whose body comes from the logger's observable, and onFinish records the
 * outcome and closes the logger once the records end.
 */
package ambience.etl.runtime

import java.util.UUID

import ambience.api.Jobs.{JobId, RunRequest}
import ambience.api.ChainRunner
import ambience.etl.ETLConfig.Logging
import ambience.etl._
import ambience.etl.job.ChainBuilder
import ambience.etl.runtime.RunJob.buildInitRecords
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.{Clock, DataBytes, Elixir}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

// Job runner for Designer
object RunDesignerJob2 extends LoggingHelper2 {

  import Logging._

  lazy val chainRunner: ChainRunner = Elixir.get[ChainRunner]
  lazy val clock: Clock = Elixir.get[Clock]

  def apply(user: User, runRequest: RunRequest): Task[GravityResponse] = {
    // A missing chain set yields NotFoundResponseT, and ImportResolver runs before any job id or
    // logger is created.
    ChainSetLoader.getRawChainSet(user, ChainSetId(runRequest.chainSetId)).flatMap {
      case Some(cs) => ImportResolver(user, cs).flatMap(cs2 => run(user, runRequest, cs2))
      case None => NotFoundResponseT
    }
  }

  def run(user: User, runRequest: RunRequest, chainSet: ETLChainSet): Task[GravityResponse] = {
    val jobId = JobId(UUID.randomUUID().toString)
    // The prefix holds the user name and the first 8 characters of the job id, e.g. a UUID
    // starting 3f2a9c1e gives [<user>:3f2a9c1e].
    val prefix = s"[${user.name}:${jobId.take(8)}]"
    val logger: DesignerETLLogger2 = buildLogger(user, jobId, clock)

    val builder = new ChainBuilder(chainSet, logger, user)

    val initRecords = buildInitRecords(prefix, runRequest.init)

    // A build failure becomes a bad request carrying the error message, and no stream or logger
    // initialisation is started.
    builder.buildChain(None, runRequest.chainName, runRequest.stepCount) match {
      case Right(flow) => wrap(logger)(flow(initRecords))
      case Left(err) => BadRequestResponseT(s"Error building chain: ${err.msg}")
    }
  }

  def buildLogger(user: User, jobId: JobId, clock: Clock): DesignerETLLogger2 = {
    if (WriteToServerLog) {
      new DesignerServerETLLogger(user, jobId, clock)
    } else {
      new DesignerETLLogger2(user, jobId, clock)
    }
  }

  def wrap(out: DesignerETLLogger2)(ob: Observable[ETLRecord]): Task[GravityResponse] = Task {
    // Logger initialisation is started on the global scheduler without being awaited, so it runs
    // alongside building the response.
    out.initT().runToFuture(Scheduler.global)
    val contentType: Header = Header.ContentType("application/bson")
    val jobHeader: Header = Header("X-ElxJobId", out.jobId)
    val asyncHeader: Header = Header("X-ElxAsyncResponse", out.jobId)

    implicit val headers: Headers = Headers(contentType, jobHeader, asyncHeader)

    // Whether the stream errors or completes, onFinish records the outcome and then closes the
    // logger; an error then ends the records only, so the answer ends when the logger closes.
    val stream = ob.mapEval(DesignerByteStore.replaceBinaries).
      doOnError(ex => onFinish(out)(Some(ex))).
      doOnComplete(onFinish(out)(None)).
      onErrorHandleWith(_ => Observable.empty)

    GravityResponse(Status.OK, headers, DataBytes(out.observable(stream)))
  }

  def onFinish(out: DesignerETLLogger2)(optEx: Option[Throwable]): Task[Unit] = {
    for {
      _ <- Task(log.info(s"${out.prefix} Finished"))
      // An error becomes an error entry, otherwise the logger is marked complete; closeT follows
      // in both cases.
      _ <- optEx.map(ex => out.errorT(s"Unexpected finish error: $ex", ex)).getOrElse(out.completeT())
      _ <- out.closeT()
    } yield ()
  }

}
