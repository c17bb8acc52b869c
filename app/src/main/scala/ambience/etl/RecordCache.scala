/*
 * Holds ETL records in memory until cacheCount of them build up, then moves them into a temporary
 * collection named by a random UUID and streams them from there afterwards. add fills the buffer
 * and flushes it when full, and storeBuffer marks the cache as overflowed. read emits the
 * in-memory buffer until the first flush. After that it flushes any leftover records and streams
 * everything back from the collection.
 */
package ambience
package etl

import com.alvator.arch._
import com.alvator.codex._
import java.util.UUID
import monix.eval._
import monix.reactive._
import org.bson._
import scala.collection.mutable.ListBuffer

object RecordCache {
  val ElxId = "_elxId"
}

class RecordCache(cacheCount: Int) {
  import RecordCache._

  private val buffer         = ListBuffer[ETLRecord]()
  /**
   * Set by the first flush and never reset, so from then on read serves records from the
   * collection.
   */
  private var overflowed     = false
  private lazy val codexDB   = Elixir.get[CodexDB]
  private lazy val uuid      = UUID.randomUUID().toString
  /**
   * Lazy, so the collection is only fetched on the first flush, and the fixed uuid makes every
   * flush write to the same one.
   */
  private lazy val cltnT = codexDB.getTempCodexCollection(uuid)

  def add(doc: ETLRecord): Task[Unit] = for {
    _ <- Task {buffer += doc}
    // Flushes on equality, e.g. with cacheCount 3 the third add empties the buffer.
    _ <- if (buffer.length == cacheCount) storeBuffer() else Task.unit
  } yield ()

  def read(): Observable[ETLRecord] = {
    if (overflowed) {
      Observable.suspend {
        // Leftover records are inserted first; the flatMap drops the Unit result, and the
        // concatenation starts reading only after the insert completes.
        if (buffer.nonEmpty) Observable.fromTask(storeBuffer()) else Observable.empty
      }.flatMap(_ => Observable.empty[ETLRecord]) ++ readRecords()
    }
    else {
      Observable.fromIterable(buffer)
    }
  }

  def hasOverflowed = overflowed

  private def storeBuffer(): Task[Unit] = {
    for {
      list <- Task {
        // The buffer is copied and cleared before the insert runs, so the records leave memory
        // even if the insert then fails.
        val list = buffer.toList.map(shiftId)
        buffer.clear()
        overflowed = true
        list
      }
      _ <- cltnT.flatMap(_.insertManyT(list))
    } yield ()
  }

  private def readRecords() = {
    Observable.fromTask(cltnT)
      .flatMap(_.findO())
        .map(unshiftId)
  }

  // The original "_id" is kept under ElxId while the record sits in the temporary collection
  private def shiftId(doc: ETLRecord) = doc.get[BsonValue]("_id") match {
    case Some(v) => (doc - "_id") + (ElxId -> v)
    case None    => doc
  }

  // Restores the original "_id", dropping the one assigned by the temporary collection
  private def unshiftId(doc: ETLRecord) = doc.get[BsonValue](ElxId) match {
    case Some(v) => (doc - ElxId) + ("_id" -> v)
    case None    => doc - "_id"
  }
}
