/*
 * Takes a snapshot of a "file" metadata document at a path by appending its current chunk ids,
 * last-modified time and modifier to the document's "versions" array, then returns the document's
 * id. run builds the filter once and hands it to backupChunkIds, so the update hits the same match
 * as the lookup, and buildVersion turns the document into the snapshot.
 */
package ambience.repository.actions

import ambience.module.UserDB
import ambience.repository.Metadata
import com.alvator.arch.{LoggingHelper2, Path}

import monix.eval.Task
import org.bson.BsonObjectId
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => feq}

object BackupVersion extends LoggingHelper2 {
  def run (user: UserDB.User, path: Path): Task[Option[BsonObjectId]] = {
    val filter: Bson = and(feq("path", BsonString(path.toString)), feq("type", BsonString("file")))
    for {
      _        <- Task(log debug s"Backup version ${user.name} ${path.toString}")
      optDoc   <- Metadata.repository.findO(filter).firstOptionL
      existing <- optDoc match {
        // The id is read only after the push finishes; a document found without an _id still gets
        // a version but yields None.
        case Some(doc) => backupChunkIds(user, filter, doc) map (_ => doc.get[BsonObjectId]("_id"))
        case None      => Task.now(None)
      }
    } yield existing
  }

  def backupChunkIds(user: UserDB.User, filter: Bson, doc: Document): Task[Unit] = {
    import org.mongodb.scala.model.Updates.push
    val update: Bson = push("versions", buildVersion(doc))
    Metadata.repository updateOneT(filter, update) map (_ => ())
  }

  def buildVersion(doc: Document): Document = {
    val chunkIds : BsonArray    = doc.get[BsonArray]("chunkIds").getOrElse(BsonArray fromIterable Nil)
    // Missing fields fall back to time zero, an empty array or an empty string, so a snapshot is
    // built even from a sparse document.
    val when     : BsonDateTime = doc.get[BsonDateTime]("lastModified").getOrElse(BsonDateTime apply 0L)
    val by       : BsonString   = doc.get[BsonString]("lastModifiedBy").getOrElse(BsonString apply "")
    Document(
      "by"           -> by,
      "lastModified" -> when,
      "chunkIds"     -> chunkIds)
  }
}
