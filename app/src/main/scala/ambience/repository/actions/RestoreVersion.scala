/*
 * Restores a stored file to an earlier version chosen by its lastModified time. run reads the file
 * document by path, has BackupVersion save its current chunks, then restoreChunkIds finds the
 * requested version in the document as first read and copies its chunkIds back. A missing document
 * skips both steps, and a missing version only logs a warning.
 */
package ambience.repository.actions

import org.mongodb.scala.model._
import com.alvator.arch.{LoggingHelper2,Path}
import monix.eval.Task
import org.mongodb.scala.Document
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.conversions.Bson

import ambience.module.UserDB.User
import ambience.repository.Metadata.repository

import scala.jdk.CollectionConverters._

object RestoreVersion extends LoggingHelper2 {

  // The current chunks are backed up as a version before the requested one is restored
  def run(user: User, path: Path, when: Long): Task[Unit] = {
    val filter = Filters.and(
      Filters.eq("path", BsonString(path.toString)),
      Filters.eq("type", BsonString("file")))

    Task { log.debug(s"Restore version ${user.name} ${path.toString} $when") }
    .flatMap( _ => repository.findO(filter).firstOptionL
      .flatMap { optDoc => optDoc
        .map( BackupVersion.backupChunkIds(user, filter, _))
        .getOrElse( Task.unit)
        .flatMap { _ => optDoc
          .map( restoreChunkIds(user, path, filter, when, _))
          .getOrElse( Task.unit)
        .map( _ => () )
      }
    })
  }

  def restoreChunkIds(user: User, path: Path, filter: Bson, when: Long,
  doc: Document): Task[Unit] = {
    val versions = doc.get[BsonArray]("versions")
      .map( _.getValues.asScala.toList)
      .getOrElse(Nil)

    versions.collect { case vd: BsonDocument => Document(vd) }
    .find( bv => lastModified(bv).contains(when)) match {
      case Some(version) => {
        // A version without chunkIds restores the file to an empty chunk list.
        val chunkIds = version.get[BsonArray]("chunkIds").getOrElse(BsonArray.fromIterable(Nil))
        val setChunks = Updates.set("chunkIds", chunkIds)
        // The server's current date is used here, not the restored version's time.
        val setLastModified = Updates.currentDate("lastModified")
        val setLastModifiedBy = Updates.set("lastModifiedBy", BsonString(user.id))
        val update = Updates.combine( setChunks, setLastModified, setLastModifiedBy)
        repository.updateOneT(filter, update).map( _ => () )
      }
      case None => {
        log.warn(s"Restore ${path.toString} version $when not found")
        Task.unit
      }
    }
  }

  /**
   * The value is in epoch milliseconds, and the match against when must be exact.
   */
  def lastModified(doc: Document): Option[Long] = doc.get[BsonDateTime]("lastModified")
    .map( _.getValue)
}
