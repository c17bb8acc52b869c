/*
 * Numbers each incoming BSON document with a running index, holds it in a buffer, and groups
 * documents into chunks by time window or count. Each chunk goes to the callback's progress and is
 * then dropped from the buffer front. When the stream completes, fails or is cancelled, anything
 * still buffered is reported once more.
 */
package ambience
package etl
package runtime

import scala.concurrent.duration._

import api.Jobs._
import com.alvator.arch._
import monix.eval._
import monix.reactive._
import module.UserDB.User
import org.bson.BsonInt64

class Notifier(callback: RunJob.Callback, user: User, id: JobId) extends LoggingHelper2 {
  import Notifier._

  /**
   * Incremented before use, so the first document carries index 1.
   */
  private var idx = 0L
  // records seen but not yet reported through a chunk notification
  private val buffer = collection.mutable.ListBuffer.empty[ETLRecord]

  def flow: BsonObservable => Observable[Seq[ETLRecord]] =
    _.doOnSubscribe(callback.progress(user, id, Nil).map(_ => ()))
      .map { x => idx += 1; x updated (OpusConstants.ElxIdx -> new BsonInt64(idx)) }
      .doOnError(ex => Task { log.error(s"Intercepted error in JobId $id: $ex", ex) })
      .doOnNext(doc => Task { buffer.synchronized { buffer += doc } })
      .bufferTimedAndCounted(ContinuousChunkWindow, ContinuousChunkSize)
      .doOnNext(notify(_).map(_ => ()))
      .guarantee(Task.defer(flushBuffer()).void)
      
  def notify(docs: Seq[ETLRecord]): Task[Finished] =
    if (docs.nonEmpty) {
      // Drops from the front, capped at the buffer size: a chunk of 3 with 5 buffered leaves 2.
      buffer.synchronized { buffer.remove(0, docs.size min buffer.size) }
      callback.progress(user, id, docs)
    } else Task.now(Finished)

  def flushBuffer(): Task[Finished] = {
    val pending = buffer.synchronized { buffer.toList }
    if (pending.nonEmpty)
      // Removes the reported records only after the callback's task succeeds.
      callback.progress(user, id, pending).map { fin => buffer.synchronized { buffer.remove(0, pending.size min buffer.size) }; fin }
    else Task.now(Finished)
  }

}    

object Notifier {
  
  val config = Elixir.get[SystemConfig].config
  val ContinuousChunkSize = config.getInt("ambience.etl.notifier.chunkSize")
  /**
   * Reads the window in milliseconds.
   */
  val ContinuousChunkWindow = FiniteDuration(config.getDuration("ambience.etl.notifier.chunkWindow", MILLISECONDS), MILLISECONDS)

}
