/*
 * Builds an ETL step that, for each incoming record, clears away unused upload chunks with a
 * mark-and-sweep pass and then passes the record on unchanged. Each pass reads the current chunk
 * IDs, resets every mark flag, marks the IDs in batches, deletes whatever is still unmarked, then
 * logs the deleted count and writes an audit entry. The mark steps must run in that order, or
 * chunks still in use could be deleted.
 */
package ambience.ud.etl.upload

import ambience.etl._
import ambience.ud.etl.upload.ChunkHelper._
import com.alvator.api.AuditAPI.{Action, AuditAppender, AuditMessage, Component}
import com.alvator.arch.LogMessage.Info
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import monix.reactive.Observable

object ClearChunks extends Builder with LoggingHelper2 {

  lazy val auditAppender = Elixir.get[AuditAppender]

  val auditComponent: Component = Component("etl", "upload.ClearChunks")

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val cltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("UploadDownloadFile"))

  val stepType: ETLStepType = ETLStepType("upload.ClearChunks")

  /**
   * Always succeeds, and the step's own settings are not read.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, ambience.etl.BsonFlow] = {
    Right(run(cxt))
  }

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Every record starts its own full sweep, and the record is emitted only after the audit entry
    // is appended.
    from.mapEval { doc =>
      for {
        // Get current set of chunk IDs
        set <- getChunkIDs()
        // Reset all mark flags
        _ <- resetMarkFlags()

        // Mark all chunks, in groups
        _ <- markAllChunks(splitChunks(set))

        // Delete all unmarked chunks
        deleteCount <- removeUnmarkedChunks()

        // Audit Log
        _ <- cxt.logT(Info(s"Deleted $deleteCount records"))
        action <- Task(Action(true, "UploadDownloadChunks", "Deleted Unused Chunks"))
        msg <- Task(AuditMessage(cxt.credentials.owner, auditComponent, action))
        _ <- Task(auditAppender.append(msg))
      } yield doc
    }
  }

  /**
   * Batches IDs in groups of 100 in no set order, so 250 IDs give groups of 100, 100 and 50, and
   * an empty set gives an empty list.
   */
  def splitChunks(set: Set[String]): List[Set[String]] = set.toList.grouped(100).toList.map(_.toSet)

}
