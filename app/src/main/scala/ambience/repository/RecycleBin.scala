/*
 * Keeps deleted repository documents in a separate collection, stamped with owner and deletion
 * time, and puts them back on request. Restore chains its steps through EitherT: find by bin id,
 * check owner, parse the record, ensure the path is free, then reinsert; the first failing step's
 * message is returned and later steps don't run.
 */
package ambience.repository

import ambience.module.UserDB.User
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, Path}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import org.bson.BsonString
import org.bson.types.ObjectId
import org.mongodb.scala.bson.{Document, _}
import org.mongodb.scala.model.Filters

object RecycleBin {

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val bin     = new RichMongoCollection(mongoDB.database.getCollection("RepositoryRecycleBin"))

  def add(user: User, doc: Document): Task[Unit] = {
    val newDoc = doc.updated(
      "owner"     -> BsonString(user.id),
      "ownerName" -> BsonString(user.name),
      "deleted"   -> BsonDateTime(System.currentTimeMillis()),
    ) - "_id"
    bin.insertOneT(newDoc).map(_ => ())
  }

  def restore(user: User, id: String): Task[Either[String, Unit]] = {
    val ret =
      for {
        doc  <- EitherT(bin.findO(Filters.eq("_id", binId(id))).firstOptionL.map(_.toRight("Id not found")))
        _    <- EitherT(ownerMatches(user, doc))
        item <- EitherT(ModelConverter.toModelT(AdminAccessChecker, doc).map(_.toRight("Can't read recycle record")))
        _    <- EitherT(exists(item.path))
        _    <- EitherT(insert(doc).map(_.asRight[String]))
      } yield ()
    ret.value
  }

  private def binId(id: String): org.bson.BsonValue =
    // A valid ObjectId hex string is matched as an ObjectId, anything else as a plain string.
    if (ObjectId.isValid(id)) new org.bson.BsonObjectId(new ObjectId(id)) else BsonString(id)

  def ownerMatches(user: User, document: Document): Task[Either[String, Unit]] = {
    // A missing "owner" field gives None, which counts as a mismatch.
    if (document.get[BsonString]("owner").map(_.getValue).contains(user.id)) {
      Task.now(().asRight[String])
    } else {
      Task.now("Owner doesn't match".asLeft[Unit])
    }
  }

  def exists(path: Path): Task[Either[String, Unit]] =
    // Right only when no metadata exists at the path, so a restore never overwrites a live item.
    Metadata(path).map(omd => if (omd.isEmpty) ().asRight else "Target already exists".asLeft)

  // Strips the recycle-bin bookkeeping fields before putting the document back
  def insert(doc: Document): Task[Unit] =
    Metadata.repository
      .insertOneT(doc - "_id" - "owner" - "ownerName" - "deleted")
      .map(_ => ())
}
