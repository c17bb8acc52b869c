/*
 * Log calls turn messages into documents and push them through an unbounded buffered subscriber
 * into a subject. A background pipeline stamps each record with the next index and inserts it into
 * the job's temporary log collection. cancelT and completeT queue a final record and then complete
 * the stream, which ends the pipeline.
 */
package ambience.etl

/* Cats */
import cats.implicits._

/* Monix */
import monix.execution.Scheduler
import monix.eval.Task
import monix.reactive._
import monix.reactive.Observable
import monix.reactive.subjects._
import monix.reactive.observers._

import monix.execution.Scheduler.Implicits.global

/* Mongo */
import org.bson._
import org.mongodb.scala._
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

/* ELX */
import com.alvator.arch._
import com.alvator.codex._

import ambience.SystemScheduler
import ambience.etl.runtime.JobResults._

/* Job logging utility. Each log record is numbered with an increasing ElxIdx
  and written to the job's temporary log collection.
*/
class JobLogger(codexDB: CodexDB, clock: Clock, jobId: String)
    extends AbstractETLLogger(clock) with LoggingHelper2 {

  implicit val scheduler: Scheduler = SystemScheduler.global
  /**
   * Changed only inside the pipeline's map, so the first record gets index 1.
   */
  private var recordIdx: Long = 0L

  /**
   * A Task is not memoized, so each insert runs the collection lookup again.
   */
  private val logCollectionTask: Task[CodexCollection] =
    codexDB.getTempCodexCollection(logCltn(jobId))

  private val subject = PublishSubject[Document]()
  val buffered: Subscriber[Document] =
    // With an unbounded buffer, onNext never drops a record or makes the caller wait for a write.
    BufferedSubscriber[Document](Subscriber(subject, SystemScheduler.global), OverflowStrategy.Unbounded)
    
  // Consumer
  private val pipeline =
    // Monix flatMap concatenates, so records are inserted one at a time in index order.
    subject.map { doc =>
      recordIdx = recordIdx + 1
      doc.updated(OpusConstants.ElxIdx -> new BsonInt64(recordIdx))
    }.flatMap(rec => writeToDisk(rec))
      .ignoreElements
      .toListL
      .onErrorRecover { case ex: Exception => log.error(s"Error writing job log: $ex", ex); Nil }

  // Start the consumer in the background
  pipeline.runAsyncAndForget

  /**
   * The returned Task finishes when the buffer accepts the document, not when the insert is done.
   */
  private def onNext(doc: Document): Task[Unit] =
    Task.deferFuture {
      buffered.onNext(doc)
    } map { _ => () }
  
  override def initT(): Task[Unit] = onNext(buildDocument("INFO", s"Started $jobId"))

  def writeToDisk(rec: Document): Observable[Unit] =
    Observable.fromTask(
      for {
        cltn <- logCollectionTask
        _ <- cltn.insertOneT(rec)
      } yield ()
    )

  /**
   * Batch insert that skips the database call for an empty sequence; the pipeline uses the
   * single-record overload.
   */
  def writeToDisk(seq: Seq[Document]): Observable[Unit] =
    Observable.fromTask(
      if (seq.nonEmpty)
        logCollectionTask.flatMap(_.insertManyT(seq)).map(_ => ())
      else Task.unit
    )

  override def errorT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    onNext(buildDocument("ERROR", pos, message))
  
  override def errorT(message: => AnyRef, t: Throwable): Task[Unit] =
    onNext(buildDocument("ERROR", message, t))
  
  override def errorT(pos: ETLPosition, message: => AnyRef, t: Throwable): Task[Unit] =
    onNext(buildDocument("ERROR", pos, message, t))
  
  override def warnT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    onNext(buildDocument("WARN", pos, message))
  
  override def infoT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    onNext(buildDocument("INFO", pos, message))
  
  override def debugT(pos: ETLPosition, message: => AnyRef): Task[Unit] =
    onNext(buildDocument("DEBUG", pos, message))

  override def internalInfoT(message: => AnyRef): Task[Unit] =
    onNext(buildDocument("INFO", message))
  
  override def internalErrorT(message: => AnyRef): Task[Unit] =
    onNext(buildDocument("ERROR", message))
  
  /**
   * The record is queued before onComplete, so it is written before the stream ends.
   */
  override def cancelT(): Task[Unit] =
    for {
      _ <- onNext(buildDocument("WARN", "Cancelled"))
    } yield buffered.onComplete()

  override def completeT(): Task[Unit] =
    for {
      _ <- onNext(buildDocument("INFO", "Completed"))
    } yield buffered.onComplete()

  /**
   * Nothing to release here; the stream ends through completeT or cancelT.
   */
  override def closeT(): Task[Unit] = Task.unit
}
