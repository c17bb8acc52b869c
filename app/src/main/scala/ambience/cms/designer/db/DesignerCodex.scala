/*
 * Mixin that gives Mongo-backed designer artifacts their lookups and writes; an implementor
 * supplies a name for log messages and the collection Task. Lookups match only documents that have
 * a uniqueKey and have enabled set to true, and they return the stored document re-parsed as circe
 * Json or a Left message. save confirms through load that the id exists before it changes content,
 * while the public update writes name, nextIndex and items under an owner match.
 */
package ambience.cms.designer.db

import ambience.cms.Lenses._
import ambience.module.AmbienceDB.BsonTrue
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.{ Eq, Exists }
import com.alvator.codex.CodexFindOptions.{ sorts, Descending }
import com.alvator.codex.CodexUpdate.{ Combine, CurrentTimestamp, Set }
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

trait DesignerCodex extends LoggingHelper2 {
  import com.alvator.codex.CodexFilter.And

  def artifactName: String
  def collectionT: Task[CodexCollection]

  val UniqueKeyExists: Exists = Exists("uniqueKey")
  val Enabled: Eq             = Eq("enabled", BsonTrue)

  def withId(id: String): Eq     = Eq("_id", BsonString(id))
  def withName(name: String): Eq = Eq("name", BsonString(name))

  /**
   * Returns Left when no enabled document with a uniqueKey has this _id, or when the document's
   * JSON text fails to parse.
   */
  def load(user: User, id: String): Task[Either[String, Json]] = {
    log.info(s"Loading $artifactName with id:$id")
    val filters: And = And(UniqueKeyExists, withId(id), Enabled)
    for {
      coll <- collectionT
      json <- coll.findOneO(filters).firstOptionL map {
               case None        => Left(s"$artifactName not found with id:$id")
               case Some(value) => parse(value.toJson()).left.map(_.message)
             }
    } yield json
  }

  def loadByName(user: User, name: String): Task[Either[String, Json]] = {
    log.info(s"Loading $artifactName with name:$name")
    val filters: And = And(UniqueKeyExists, withName(name), Enabled)
    val sort         = sorts(Descending("contentVersion")) // Sort in descending order by contentVersion, returning the highest version
    for {
      coll <- collectionT
      // With versions 1, 2 and 3 stored under one name, the first result taken is version 3.
      json <- coll.findO(filters, sort).firstOptionL map {
               case None        => Left(s"$artifactName not found with name:$name")
               case Some(value) => parse(value.toJson()).left.map(_.message)
             }
    } yield json
  }

  /**
   * Fails the Task with NoSuchElementException if the JSON lacks an id or load finds no match;
   * otherwise only content and lastModified change.
   */
  def save(user: User, json: Json): Task[Unit] = {
    log.info("Saving Contents " + artifactName)

    getId(json) match {
      case Left(msg) =>
        log.error(msg)
        Task.raiseError(new NoSuchElementException(msg))
      case Right(id) =>
        load(user, id) flatMap {
          case Right(_) => update(id, json)
          case Left(msg) =>
            log.error(msg)
            Task.raiseError(new NoSuchElementException(msg))
        }
    }
  }

  def update(user: User, pageId: String, json: Json): Task[Either[String, Unit]] = {
    val newDoc             = Document(json.noSpaces)
    val ownerFilter        = Eq("owner", BsonString(user.id))
    val updateLastModified = CurrentTimestamp("lastModified")
    val filter             = And(withId(pageId), ownerFilter)
    // Every field must be present in the new document: if any of name, nextIndex or items is
    // missing, the yield is None and nothing is written.
    val optUpdates = for {
      name ← newDoc get "name" map (Set("name", _))
      nextIndex ← newDoc get "nextIndex" map (Set("nextIndex", _))
      items ← newDoc get "items" map (Set("items", _))
    } yield Combine(name, nextIndex, items, updateLastModified)

    optUpdates match {
      case Some(updates) =>
        for {
          coll  ← collectionT
          reply ← coll.updateOneT(filter, updates)
        } yield {
          // A matched count other than 1 means no document has this _id with this owner, and that
          // is reported as Left rather than as a failed Task.
          if (reply.getMatchedCount == 1) Right(())
          else {
            log.warn(s"Can't update page $pageId with owner ${user.id} (${user.name})")
            Left(s"Can't update page $pageId with owner ${user.id} (${user.name})")
          }
        }
      case None => Task(Right(()))
    }
  }

  /**
   * Filters on _id only, without the uniqueKey, enabled or owner checks; save runs load first,
   * which covers the first two.
   */
  private def update(id: String, json: Json): Task[Unit] = {
    // JSON without a content field yields Task.unit and writes nothing.
    val optUpdate = Document(json.noSpaces)
      .get("content")
      .map(Set("content", _))
      .map(Combine(_, CurrentTimestamp("lastModified")))

    optUpdate match {
      case Some(updates) =>
        for {
          coll <- collectionT
          _    <- coll.updateOneT(withId(id), updates)
        } yield ()
      case None =>
        Task.unit
    }
  }

  def getId(json: Json): Either[String, String] =
    _Id.getOption(json) match {
      case Some(id) => Right(id)
      case None     => Left(s"id not found in $json")
    }
}
