/*
 * Turns ETL log events into BSON byte arrays tagged with elxOutputMode "Log" and pushes them into
 * a shared subject that keeps the last 10 for late subscribers. observable merges that log stream
 * with the job's records, which are encoded the same way but tagged "Record", so one byte stream
 * carries both. Each logging hook builds a document and hands it to addLogT. closeT completes the
 * subject, and the merged output can only finish after that.
 */
package ambience.etl.runtime

import ambience.etl._
import ambience.module.UserDB.User
import ambience.api.Jobs.JobId
import com.alvator.arch._
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive._
import monix.reactive.subjects._

class DesignerETLLogger2(val user: User, val jobId: JobId, clock: Clock) extends AbstractETLLogger(clock) with LoggingHelper2 {
	/**
	 * Only the first 8 characters of the job id are used, to keep log lines short.
	 */
	val prefix = "[" + user.name + ":" + jobId.take(8) + "]"
	log.info(prefix + " Logger created for " + jobId)
	
	/**
	 * A subscriber that joins late still gets the 10 most recent log entries; older ones are lost
	 * to it.
	 */
	private val subject = ConcurrentSubject.replayLimited[Array[Byte]](10)
	
	// Merges the log entries with the records of the given stream
	def observable(in: Observable[ETLRecord]): Observable[Array[Byte]] = {
		val subj = subject
		// Each record becomes a one-element stream, so the records keep their order.
		val b = in.flatMap(record _)
		val both = Observable.fromIterable(List(subj, b))
		// Log and record bytes are interleaved as they arrive, and the result completes only when
		// both the subject and the input have completed.
		both.mergeMap(identity)
	}
	
	def record(doc: ETLRecord): Observable[Array[Byte]] = {
		Observable.now(BsonUtils.toByteArray(doc.updated("elxOutputMode", "Record")))
	}

	/**
	 * Nothing is published until the Task runs, because building the Task alone does not call
	 * onNext.
	 */
	def addLogT(doc: ETLRecord): Task[Unit] = Task {
		subject.onNext(BsonUtils.toByteArray(doc.updated("elxOutputMode", "Log")))
	}

	override def initT(): Task[Unit] = addLogT(buildDocument("INFO", "Started " + jobId))
	
	/**
	 * The "Closed" entry is pushed before onComplete, so subscribers still receive it.
	 */
	override def closeT(): Task[Unit] = addLogT(buildDocument("INFO", "Closed " + jobId)).map(_ => subject.onComplete())
	
	override def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] = addLogT(buildDocument("ERROR", pos, message))
	
	override def errorT(message: => AnyRef, t: Throwable): Task[Unit] = addLogT(buildDocument("ERROR", message, t))
	
	override def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] = addLogT(buildDocument("ERROR", pos, message, t))
	
	override def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] = addLogT(buildDocument("WARN", pos, message))
	
	override def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] = addLogT(buildDocument("INFO", pos, message))
	
	override def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] = addLogT(buildDocument("DEBUG", pos, message))
	
	override def internalInfoT(message: => AnyRef): Task[Unit] = addLogT(buildDocument("INFO", message))
	
	override def internalErrorT(message: => AnyRef): Task[Unit] = addLogT(buildDocument("ERROR", message))

	override def cancelT(): Task[Unit] = addLogT(buildDocument("WARN", "Cancelled"))
	
	override def completeT(): Task[Unit] = addLogT(buildDocument("INFO", "Completed"))
}
