/*
 * Reads and changes one user's messages in a MongoDB collection, always scoped by an owner filter
 * that matches "from" to the user's id. Reads and update match only documents where uniqueKey
 * exists, and delete and undelete apply the framework's actions keyed on that field. Each write
 * logs first, then runs the update, and turns any failure into an error LogMessage instead of
 * failing the Task.
 */
package ambience
package messages

import ambience.module.UserDB.User
import ambience.framework.DocumentManager2.{ deleteAction, exists, undeleteAction }
import ambience.framework.UUIDDocumentManager2.withId
import ambience.framework.{ ErrorExplanation, UUIDDocumentManager2 }
import ambience.util.ONConverter.bsonToRelaxedJson
import com.alvator.arch.{ LogMessage, LoggingHelper2 }
import com.alvator.arch.LogMessage.{ ErrorEx, None }
import com.alvator.mongodb.{ FindOptions, MongoDB, RichMongoCollection }
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{ BsonString, BsonValue }
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.{ and, in }
import org.mongodb.scala.model.Sorts.descending

import scala.concurrent.ExecutionContext

class MessagesDocumentManager(mongoDB: MongoDB) extends UUIDDocumentManager2 with LoggingHelper2 {
  override implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  val extension = ".messages.json"

  lazy val cltn: RichMongoCollection = Collections.messagesCltn
  lazy val uniqueKey = "uniqueKey"

  /**
    * Override this if we need something more interesting.
    */
  def owner(user: User): Bson = Filters.eq("from", BsonString(user.id))

  override def get(user: User): Task[Json] = {
    val options = FindOptions(sorts = Some(descending("created")))
    val filter = and(exists(uniqueKey), owner(user))

    // Each document is rendered to JSON text, and the texts are joined into one array string that
    // is parsed once; a parse failure is logged and yields an empty array, not an error.
    cltn
      .findO(filter, options)
      .map(_.toJson)
      .toListL
      .map(all => parse(all.mkString("[", ",", "]")))
      .map {
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json
      }
  }

  override def get(
    user: User,
    uuid: String
  ): Task[Option[Json]] = {
    import org.mongodb.scala.bson._

    val filter = and(exists(uniqueKey), owner(user))

    // Matching on ownership as well as _id means another user's id yields no result rather than
    // their document.
    cltn
      .findO(and(filter, Filters.eq("_id", BsonString(uuid))))
      .firstOptionL
      .map(optDoc => optDoc.map(bsonToRelaxedJson))
  }

  override def delete(
    user: User,
    uuid: String
  ): Task[LogMessage] = {
    val ret =
      for {
        _ <- logInfo(s"deleting $uuid")
        _ <- cltn.updateOneT(and(withId(uuid), owner(user)), deleteAction(uniqueKey))
      } yield None

    ret.onErrorHandle(ErrorEx("Delete failed", _))
  }

  override def undelete(
    user: User,
    uuid: String
  ): Task[LogMessage] = {
    val ret =
      for {
        _ <- logInfo(s"undeleting $uuid")
        _ <- cltn.updateOneT(and(withId(uuid), owner(user)), undeleteAction(uniqueKey))
      } yield None

    ret.onErrorHandle(ErrorEx("Undelete failed", _))
  }

  override def update(
    user: User,
    id: BsonString,
    key: BsonValue,
    doc: Document
  ): Task[LogMessage] = {
    val ret =
      for {
        _ <- logInfo(s"updating $key")
        // Replaces the whole document only when the user owns it and uniqueKey exists; key appears
        // only in the log line.
        _ <- cltn.replaceOneT(and(withId(id), owner(user), exists(uniqueKey)), doc)
      } yield None

    ret.onErrorHandle(ErrorEx("Update failed", _))
  }

  def deleteAll(
    user: User,
    ids: Set[BsonString]
  ): Task[LogMessage] = {
    val bIds = ids.toList
    val ret =
      for {
        _ <- logInfo(s"deleting ${ids.mkString(",")}")
        // A single updateMany covers every listed id the user owns; ids owned by others are left
        // unchanged, and an empty set matches nothing.
        _ <- cltn.updateManyT(and(owner(user), in("_id", bIds: _*)), deleteAction(uniqueKey))
      } yield None

    ret.onErrorHandle(ErrorExplanation("Delete all failed", _))
  }
}
