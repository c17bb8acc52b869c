/*
 * Keeps the stored record of each ETL job in the "ETLJobs" collection and tracks, in memory, which
 * jobs have a record (prepped) and which have a live RunningJob (running). start and runBatch
 * insert the record, hand the job to RunJob with a callback, and then register the returned
 * RunningJob. The callback's finished removes the id from both collections, marks the record
 * stopped and notifies the owner. The prepped monitor guards both prepped and running.
 * Construction runs init, which builds indexes and closes records left open by earlier runs; the
 * query methods turn stored documents back into JobDefinitions through fromDoc.
 */
package ambience.etl.runtime

import ambience.SystemScheduler
import ambience.api.Jobs.{JobDefinition, JobId}
import ambience.etl.runtime.RunJob.FinishState
import ambience.etl.{BsonToJsonString, ChainSetIdentifier, ChainSetLoader, ETLChainSet, ETLException}
import ambience.module.UserDB
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, Finished, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexFilter, CodexFindOptions, CodexIndex, CodexUpdate}
import io.circe.Json
import monix.eval.Task
import monix.execution.{Callback, Scheduler}
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

class JobManager(module: JobHost) extends LoggingHelper2 {
  import io.circe.parser._

  import scala.util.{Failure, Success}
  /**
   * Upper bound on how many records getJobsInChain returns.
   */
  val LimitJobsInChain = 100

  /**
   * memoize makes the collection lookup run once, and every method shares that result; a failed
   * lookup is memoized too and returned to each later caller.
   */
  private lazy val jobsT: Task[CodexCollection] = module.codexDB.getCodexCollection("ETLJobs").memoize

  /**
   * Fire-and-forget: the constructor returns before the indexes exist, and any failure is only
   * logged, never raised to callers.
   */
  def init(): Unit = {
    val task = for {
      jobs <- jobsT
      _ <- jobs.createIndexT(CodexIndex.Ascending("systemId"))
      _ <- jobs.createIndexT(CodexIndex.Ascending("runId"))
      _ <- jobs.createIndexT(CodexIndex.Ascending("started"))
      _ <- jobs.createIndexT(CodexIndex.Ascending("stopped"))
      _ <- terminatePreviousRuns(jobs)
    } yield ()
    task.onErrorHandle { ex =>
      log.error(s"init failed: $ex", ex)
    }.runAsyncAndForget(Scheduler.global)
  }

  // Marks jobs left unfinished by an earlier run as stopped
  def terminatePreviousRuns(jobs: CodexCollection): Task[Unit] = {
    // Together these select records whose systemId sorts below this system's or is absent, whose
    // runId is below the current run's, and which have no stopped field. With current runId 5, an
    // open record with runId 4 and no systemId gets stopped; a record with runId 5 is left alone.
    val f0a = CodexFilter.Lt("systemId", BsonString(module.systemId))
    val f0b = CodexFilter.NotExists("systemId")
    val f1 = CodexFilter.Lt("runId", BsonInt32(module.runInfo.runId))
    val f2 = CodexFilter.NotExists("stopped")
    val f = CodexFilter.And(CodexFilter.Or(f0a, f0b), f1, f2)
    val u = CodexUpdate.CurrentTimestamp("stopped")
    jobs.updateManyT(f, u)
      .map{ reply =>
        log.info(s"Previous run had ${reply.getModifiedCount} jobs ongoing when terminated")
      }
  }

  import io.circe.generic.auto._

  /**
   * Both a JSON syntax error and a decoding error come back as a Failure carrying the circe error;
   * decoding runs on the migrated JSON, not the raw input.
   */
  def fromJsonString(jsonString: String): Try[ETLChainSet] = {
    parse(jsonString) match {
      case Right(json) =>
        val json1 = migrate(json)
        json1.as[ETLChainSet] match {
          case Right(cs) => Success(cs)
          case Left(err) => Failure(err)
        }
      case Left(err) => Failure(err)
    }
  }

  def migrate(json: Json): Json = {
    // deepMerge lets fields in json win and merges nested objects recursively, so keys missing
    // from old documents take their default. Defaults {"a":1,"b":{"c":2}} merged with
    // {"b":{"d":3}} give {"a":1,"b":{"c":2,"d":3}}.
    ETLChainSet.DefaultJSON.deepMerge(json)
  }

  def getUser(id: String): Task[User] = {
    for {
      user <- UserDB.filterEnabled(Elixir.get[UserDB].getUserById(id))
      // A user that is missing, or that filterEnabled turns into None, fails the task with a
      // RuntimeException.
      ret <- user match {
        case Some(user) => Task.now(user)
        case None => Task.raiseError(new RuntimeException(s"User $id not found"))
      }
    } yield ret
  }

  def loadChainset(user: User, csId: ChainSetIdentifier): Task[ETLChainSet] = {
    for {
      // One opId tags both debug lines so the start and end of a single load can be paired in the
      // log.
      opId <- Task(ambience.SerialId.next("loadChainset-"))
      _ <- logDebug(s"$opId $csId")
      chainset <- ChainSetLoader.getChainSet(user, csId).flatMap {
        case Some(cs) => Task.now(cs)
        case None => Task.raiseError(new RuntimeException(s"$opId $csId not found "))
      }
      _ <- logDebug(s"$opId $csId loaded")
    } yield chainset
  }

  /**
   * Used by runToFuture in the error handlers of start and runBatch, and implicitly wherever a
   * Scheduler is required.
   */
  implicit val scheduler: Scheduler = SystemScheduler.global

  object runCallback extends RunJob.Callback {

    override def progress(user: User, id: JobId, docs: Seq[Document]): Task[Finished] = for {
      _ <- logDebug(s"${Prefix(user, id)} notify(${docs.size})")
      // An empty batch stores nothing, but the owner is still notified.
      _ <- if (docs.nonEmpty) module.jobResults.addResults(id, docs) else Task.now(Finished)
      _ <- module.notifyOwner(id)
    } yield Finished

    override def endData(user: User, id: JobId): Task[Finished] = {
      logDebug(s"${Prefix(user, id)} endData")
    }

    override def finished(user: User, id: JobId, state: RunJob.FinishState): Task[Finished] = {
      for {
        _ <- logInfo(s"${Prefix(user, id)} finished with ${state.msg}")
        _ <- Task {
          log(state.msg)
          // Clearing the id here makes isRunning turn false before setStopped writes the stopped
          // field.
          prepped.synchronized {
            running -= id
            prepped -= id
          }
        }
        _ <- setStopped(id, state)
        _ <- module.notifyOwner(id)
      } yield Finished
    }
  }

  class BatchCallback extends RunJob.Callback {
    /**
     * trySuccess means a second call to finished leaves the first message in place instead of
     * throwing.
     */
    private val resultPromise = scala.concurrent.Promise[LogMessage]()
    /**
     * Completes with the finish message, whether the job finished before or after promise is run.
     */
    val promise: Task[LogMessage] = Task.fromFuture(resultPromise.future)

    override def progress(user: User, id: JobId, docs: Seq[Document]): Task[Finished] = {
      runCallback.progress(user, id, docs)
    }

    override def endData(user: User, id: JobId): Task[Finished] = {
      runCallback.endData(user, id)
    }

    override def finished(user: User, id: JobId, state: FinishState): Task[Finished] = {
      for {
        _ <- runCallback.finished(user, id, state)
        _ <- Task { resultPromise.trySuccess(state.msg) }
      } yield Finished
    }
  }

  /**
   * Its monitor also guards running; every read or write of either collection locks prepped.
   */
  private val prepped = new mutable.HashSet[JobId]
  private val running = new mutable.HashMap[JobId, RunningJob]

  // Runs when construction reaches this line; the work itself continues asynchronously.
  init()

  def start(jd: JobDefinition): Task[Finished] = {
    val prefix = Prefix(jd.owner, jd.id)
    logInfo(s"$prefix start")
      .flatMap { _ =>
        insertJobDefinition(jd)
          .flatMap { _ =>
            RunJob.run(this, jd, runCallback)
              .map { rj =>
                prepped.synchronized {
                  // If finished already removed the id, the RunningJob is dropped, so running
                  // keeps no entry for a job that has ended.
                  if (prepped.contains(jd.id))
                    running += ((jd.id, rj))
                }
              }
              .map(_ => Finished)
          }
      }
      .onErrorRecover { case ex =>
        // The record is marked as an error and the owner notified in a detached future; rethrowing
        // then makes the returned Task still fail for the caller.
        log.error(s"$prefix start error: $ex")
        (setStopped(jd.id, FinishState.Error(new ETLException(ex.getMessage, ex)))
          .flatMap(_ => module.notifyOwner(jd.id))
          .runToFuture(scheduler))
        throw ex
      }
  }

  def runBatch(jd: JobDefinition, onStart: JobDefinition => Task[Finished]): Task[Finished] = {
    val prefix = Prefix(jd.owner, jd.id)
    val callback = new BatchCallback
    logDebug(s"$prefix runBatch")
      .flatMap { _ =>
        insertJobDefinition(jd)
          .flatMap { _ =>
            // onStart runs after the record exists and before the job is launched; if it fails,
            // RunJob is never called and the recovery below marks the record stopped.
            onStart(jd)
              .flatMap { _ =>
                RunJob.run(this, jd, callback)
                  .map { rj =>
                    prepped.synchronized {
                      if (prepped.contains(jd.id))
                        running += ((jd.id, rj))
                    }
                  }
                  .flatMap { _ =>
                    // Completes only when finished completes the promise, so runBatch waits for the
                    // whole run rather than just its launch.
                    callback.promise
                      .map(_ => Finished)
                  }
              }
          }
      }
      .onErrorRecover { case ex =>
        log.error(s"$prefix runBatch error: $ex")
        (setStopped(jd.id, FinishState.Error(new ETLException(ex.getMessage, ex)))
          .flatMap(_ => module.notifyOwner(jd.id))
          .runToFuture(scheduler))
        throw ex
      }
      .guarantee(logInfo(s"$prefix runBatch finished").map(_=>()))
  }

  def insertJobDefinition(jd: JobDefinition): Task[Finished] = {
    for {
      coll <- jobsT
      _ <- coll.insertOneT(toDoc(jd))
      // The id becomes prepped only after the insert succeeds; a duplicate _id makes the insert
      // fail and the id is not added.
      _ = prepped.synchronized { prepped += jd.id }
    } yield Finished
  }

  def isRunning(id: JobId): Boolean = {
    prepped.synchronized { running.contains(id) }
  }

  def stop(user: User, id: JobId): Task[Finished] = {
    val prefix = Prefix(user.name, id)
    for {
      _ <- logInfo(s"$prefix stop")
      // No RunningJob means the job was never registered or has already ended, so the record is
      // just marked as failed.
      _ <- prepped.synchronized(running.get(id)) match {
        // Only triggers shutdown; removing the id and writing the stopped state are left to the
        // callback's finished.
        case Some(rj) => Task(rj.killSwitch.shutdown())
        case None => stopAfterFailure(id)
      }
    } yield Finished
  }

  def stopAfterFailure(id: JobId): Task[Finished] = {
    for {
      _ <- setStopped(id, FinishState.Error(new ETLException("Run failed, then user stopped")))
      _ <- module.notifyOwner(id)
    } yield Finished
  }

  def addRecordCount(id: JobId, count: Int): Task[Finished] = {
    val u1 = CodexUpdate.CurrentTimestamp("lastUpdate")
    // Adds count to the stored total, so repeated calls accumulate.
    val u2 = CodexUpdate.Inc("recordCount", count)
    for {
      coll <- jobsT
      _ <- coll.updateOneT(CodexFilter.Eq("_id", BsonString(id)), CodexUpdate.Combine(u1, u2))
    } yield Finished
  }

  def setStopped(id: JobId, state: FinishState): Task[Finished] = {
    val u1 = CodexUpdate.CurrentTimestamp("lastUpdate")
    val u2 = CodexUpdate.CurrentTimestamp("stopped")
    // The status string comes from state.value, while the log message uses state.msg.
    val u3 = CodexUpdate.Set("status", BsonString(state.value))
    for {
      coll <- jobsT
      _ <- coll.updateOneT(CodexFilter.Eq("_id", BsonString(id)), CodexUpdate.Combine(u1, u2, u3))
    } yield Finished
  }

  def getJobsInChain(chainSetId: String): Observable[JobDefinition] = {
    // Newest started first, at most LimitJobsInChain records.
    val options = CodexFindOptions(None, Some(CodexFindOptions.Descending("started")), None, Some(LimitJobsInChain))
    for {
      coll <- Observable.fromTask(jobsT)
      doc <- coll.findO(CodexFilter.Eq("chainSetId", BsonString(chainSetId)), options)
      ret = fromDoc(doc)
    } yield ret
  }

  def getRunning(): Observable[JobDefinition] = {
    // A record counts as running while it lacks a stopped field, whichever process wrote it.
    val f = CodexFilter.NotExists("stopped")

    for {
      coll <- Observable.fromTask(jobsT)
      doc <- coll.findO(f)
      ret = fromDoc(doc)
    } yield ret
  }

  def get(id: JobId): Task[Option[JobDefinition]] = {
    for {
      coll <- jobsT
      // Only the first match is read; an unknown id yields None.
      doc <- coll.findO(CodexFilter.Eq("_id", BsonString(id))).firstOptionL
      ret = doc.map(fromDoc)
    } yield ret
  }

  def getByOwner(owner: String): Observable[JobDefinition] = {
    for {
      coll <- Observable.fromTask(jobsT)
      doc <- coll.findO(CodexFilter.Eq("owner", BsonString(owner)))
      ret = fromDoc(doc)
    } yield ret
  }

  def getRecent(within: FiniteDuration): Observable[JobDefinition] = {
    // Cutoff in epoch milliseconds: with now at 1,000,000 and within of 600 seconds it is 400,000,
    // and records updated at or after that match.
    val lastUpdate = System.currentTimeMillis() - within.toMillis
    val filter = CodexFilter.Gte("lastUpdate", BsonDateTime(lastUpdate))
    for {
      coll <- Observable.fromTask(jobsT)
      doc <- coll.findO(filter)
      ret = fromDoc(doc)
    } yield ret
  }

  def getRecentByOwner(owner: String, within: FiniteDuration): Observable[JobDefinition] = {
    // Same cutoff as getRecent, further narrowed to one owner.
    val lastUpdate = System.currentTimeMillis() - within.toMillis
    val f1 = CodexFilter.Eq("owner", BsonString(owner))
    val f2 = CodexFilter.Gte("lastUpdate", BsonDateTime(lastUpdate))

    for {
      coll <- Observable.fromTask(jobsT)
      doc <- coll.findO(CodexFilter.And(f1, f2))
      ret = fromDoc(doc)
    } yield ret
  }

  def delete(user: User, id: JobId): Task[Boolean] = {
    val prefix = Prefix(user.name, id)
    for {
      _ <- logInfo(s"$prefix delete")
      deleted <- jobsT.flatMap(_.deleteOneT(CodexFilter.Eq("_id", BsonString(id))))
    } yield deleted.getDeletedCount == 1
  }

  /**
   * msg is by-name, so the string is built only when the task runs.
   */
  def logInfo(msg: => String): Task[Finished] = Task {
    log.info(msg)
    Finished
  }

  def logDebug(msg: => String): Task[Finished] = Task {
    log.debug(msg)
    Finished
  }

  def toDoc(jd: JobDefinition): Document = {
    // systemId is not written, so fromDoc reads such records back with the default "System".
    val doc = Document(
      "_id" -> BsonString(jd.id),
      "runId" -> BsonInt32(jd.runId),
      "ownerId" -> BsonString(jd.ownerId),
      "owner" -> BsonString(jd.owner),
      "chainSetId" -> BsonString(jd.chainSetId),
      "chainName" -> BsonString(jd.chainName),
      "init" -> BsonDocument(jd.init.noSpaces),
      "mode" -> BsonString(jd.mode),
      "started" -> BsonDateTime(jd.started),
      "lastUpdate" -> BsonDateTime(jd.lastUpdate),
      "recordCount" -> BsonInt64(jd.recordCount),
      "description" -> BsonString(jd.description),
      "status" -> BsonString(jd.status))
    // Optional fields are only written when present
    val extras = Seq(
      jd.stepCount.map { sc => "stepCount" -> org.bson.BsonInt32(sc) },
      jd.stopped.map { s => "stopped" -> org.bson.BsonDateTime(s) }
    ).flatten
    // Each present optional field is added on top of the base document.
    extras.foldLeft(doc)((d, e) => d.updated(e._1 -> e._2))
  }

  def fromDoc(doc: Document): JobDefinition = {

    // Fields read with doc(...) are required; a missing field or a wrong BSON type throws.
    val id = JobId(doc("_id").asString().getValue)
    // A missing or non-string systemId falls back to "System".
    val systemId = Try(doc("systemId").asString().getValue).getOrElse("System")
    val runId = doc("runId").asInt32().getValue
    val ownerId = doc.get("ownerId").map(_.asString().getValue).getOrElse("<missing>")
    val owner = doc("owner").asString().getValue
    // Falls back to the field "composition", then to an empty string.
    val chainSetId = doc.get("chainSetId")
      .orElse(doc.get("composition")).map(_.asString().getValue).getOrElse("")
    // Falls back to the field "selId", then to an empty string.
    val chainName = doc.get("chainName").orElse(doc.get("selId"))
      .map(_.asString().getValue).getOrElse("")
    // A missing init, or one that is not a sub-document, becomes "{}".
    val init = doc.get("init")
      .flatMap(bs => Try(bs.asDocument()).toOption)
      .map(BsonToJsonString(_)).getOrElse("{}")
    val stepCount = doc.get("stepCount").map(_.asInt32().getValue())
    val mode = doc.get("mode").map(_.asString().getValue).getOrElse("")
    val started = doc("started").asDateTime().getValue
    val lastUpdate = doc("lastUpdate").asDateTime().getValue
    val stopped = doc.get("stopped").map(_.asDateTime().getValue)
    val recordCount = doc("recordCount").asInt64().getValue
    val description = doc("description").asString().getValue
    val status = doc("status").asString().getValue

    // Text that fails to parse becomes an empty JSON object instead of an error.
    val initJson = parse(init).toOption.getOrElse(Json.fromFields(Nil))
    JobDefinition(id, systemId, runId, ownerId, owner, Set.empty, chainSetId, chainName, initJson, stepCount,
      mode, started, lastUpdate, stopped, recordCount, description, status)
  }
}
