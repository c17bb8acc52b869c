/*
 * Stores JSON theme documents in a collection whose unique key is the "name" field, and
 * soft-deletes them by renaming that field. The companion object holds the field names, filters
 * and rename updates. The abstract class needs a collection Task and a logger mixin, indexes the
 * key when it is constructed, and builds listing, fetching, saving, deleting and undeleting on top
 * of that collection. save validates the incoming id and key, then updates when a string _id is
 * present and inserts otherwise. Deleted documents lose "name", so the listing and update paths,
 * which filter on that field's presence, skip them.
 */
package ambience
package themes
package management

import com.alvator.arch.*
import com.alvator.codex
import com.alvator.json.JsonLens
import com.mongodb.DuplicateKeyException
import io.circe.Json
import io.circe.parser.parse as parseJson
import module.UserDB.User
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonString, BsonValue}
import theme.{ThemeId, ThemeName}

import java.util.UUID

import designer.DBUtil

import DocManager.*

object DocManager {
  val uniqueKey = "name"
  /**
   * Appended to the key field on delete, so "name" becomes "name-deleted"; undelete renames it
   * back.
   */
  val DeleteSuffix = "-deleted"
  val extension = ".theme.json"

  val IdLens       = JsonLens.root.selectDynamic("_id").string
  val EnabledLens  = JsonLens.root.selectDynamic("enabled").boolean
  val ActiveLens   = JsonLens.root.selectDynamic("active").boolean

  def themeExists(): codex.CodexFilter =
    codex.CodexFilter.Exists(uniqueKey)

  def withThemeId(id: ThemeId): codex.CodexFilter =
    codex.CodexFilter.Eq("themeId", BsonString(id))

  def withName(themeName: ThemeName): codex.CodexFilter =
    codex.CodexFilter.Eq("name", BsonString(themeName))

  def withId(uuid: String): codex.CodexFilter =
    codex.CodexFilter.Eq("_id", BsonString(uuid))

  def withId(uuid: BsonString): codex.CodexFilter =
    codex.CodexFilter.Eq("_id", uuid)

  def deleteAction(): codex.CodexUpdate =
    // The value is kept but moved off the indexed field, so the sparse unique index no longer
    // covers the document and its name can be reused.
    codex.CodexUpdate.Rename(uniqueKey, uniqueKey + DeleteSuffix)

  def undeleteAction(): codex.CodexUpdate =
    codex.CodexUpdate.Rename(uniqueKey + DeleteSuffix, uniqueKey)
}

abstract class DocManager {
  this: LoggingMixin =>

  // make sure the unique key column is indexed as soon as the manager is created
  cltnT.flatMap(cltn => setupUniqueColumn(cltn, uniqueKey).map(_ => ())).runToFuture(Scheduler.global)

  /**
   * Supplies the collection that every operation below runs against, including the index setup in
   * the constructor.
   */
  def cltnT: Task[codex.CodexCollection]

  def setupUniqueColumn(cltn: codex.CodexCollection, uniqueKey: String): Task[Unit] =
    // A sparse index leaves out documents without the field, so many soft-deleted documents can
    // coexist. A DuplicateKeyException while building the index is swallowed so startup proceeds;
    // any other error is rethrown.
    cltn.createIndexT(codex.CodexIndex.Ascending(uniqueKey, sparse = Some(true), unique = Some(true))).onErrorHandle {
      case e: DuplicateKeyException => ()
      case x => throw x
    }

  def get(): Task[Json] = {
    val opts = codex.CodexFindOptions(sorts = Some(codex.CodexFindOptions.Ascending(uniqueKey)))
    // Reads only documents that have a name, sorted ascending. It joins each document's JSON into
    // one array string and parses it once; if parsing fails, it logs and returns an empty array.
    cltnT.flatMap(_.findO(themeExists(), opts).toListL.map { reply =>
      parseJson(reply.map(_.toJson).mkString("[", ",", "]")) match
        case Left(err) =>
          log.error(s"Error parsing BSON json output: $err")
          Json.fromValues(Nil)
        case Right(json) => json
    })
  }

  def get(uuid: String): Task[Option[Json]] =
    // Matches on _id alone, so soft-deleted documents are returned too; a parse failure yields
    // None.
    cltnT.flatMap(_.findOneO(codex.CodexFilter.Eq("_id", BsonString(uuid))).toListL.map { reply =>
      reply.headOption.flatMap(doc => io.circe.parser.parse(doc.toJson).toOption)
    })

  // returns either a LogMessage to display, or new document from the db
  def save(user: User, json: Json): Task[Either[LogMessage, Json]] = {
    val doc = Document(json.noSpaces)
    // For example, {"name":" Dark "} with no _id gives (None, "Dark") and goes to add, while
    // {"_id":5} gives Left("Invalid id").
    extractId(doc).flatMap(optId => extractKey(doc).map(key => (optId, key))) match
      case Left(msg) => Task.now(Left(msg))
      // An update returns its LogMessage in Left even on success (LogMessage.None), so Right only
      // ever carries a newly inserted document.
      case Right(Some(id), key) => update(user, id, key, doc).map(Left.apply)
      case Right(None, key) => add(user, key, doc).map(reply => reply.map(docToJson))
  }

  def docToJson(doc: Document): Json = parseJson(doc.toJson()) match
    case Right(json) => json
    case Left(err) =>  throw new IllegalStateException(s"Unable to parse Bson as Json: $err")

  def delete(uuid: String): Task[LogMessage] = {
    log.info(s"deleting $uuid")
    // Failures become an ErrorEx message instead of a failed Task. The update result is discarded,
    // so matching no document still gives LogMessage.None.
    cltnT.flatMap(_.updateOneT(withId(uuid), deleteAction()).map(_ => LogMessage.None).onErrorRecover { err =>
      LogMessage.ErrorEx("Delete failed", err)
    })
  }

  def undelete(uuid: String): Task[LogMessage] = {
    log.info(s"undeleting $uuid")
    cltnT.flatMap(_.updateOneT(withId(uuid), undeleteAction()).map(_ => LogMessage.None).onErrorRecover { err =>
      LogMessage.ErrorEx("Undelete failed", err)
    })
  }

  def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] = {
    log.info(s"inserting $key")
    val id = BsonString(UUID.randomUUID().toString)
    val ts = DBUtil.now()
    // Overwrites any incoming values with the trimmed key and stamps the user and time.
    val finalDoc = doc.updated("_id" -> id, uniqueKey -> key, "lastModifiedBy" -> BsonString(user.name), "lastModified" -> BsonDateTime(ts))
    // An insert with a name already in use fails on the unique index and comes back as Left.
    cltnT.flatMap(_.insertOneT(finalDoc).map(_ => Right(finalDoc)).onErrorRecover { err =>
      Left(LogMessage.ErrorEx("Add failed", err))
    })
  }

  def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] = {
    log.info(s"updating $key")
    val ts = DBUtil.now()
    val finalDoc = doc.updated("_id" -> id, uniqueKey -> key, "lastModifiedBy" -> BsonString(user.name), "lastModified" -> BsonDateTime(ts))
    // Requiring name to exist means a soft-deleted document is never replaced, and a non-match
    // still reports LogMessage.None.
    cltnT.flatMap(_.replaceOneT(codex.CodexFilter.And(withId(id), themeExists()), finalDoc).map(_ => LogMessage.None).onErrorRecover { err =>
      LogMessage.ErrorEx("Update failed", err)
    })
  }

  protected def extractId(doc: Document): Either[LogMessage, Option[BsonString]] =
    doc.get("_id") match
      case Some(bsonId: BsonString) => Right(Some(bsonId))
      case Some(_) => Left(LogMessage.Error("Invalid id"))
      case None    => Right(None)

  protected def extractKey(doc: Document): Either[LogMessage, BsonValue] =
    doc.get(uniqueKey) match
      // Surrounding whitespace is trimmed, and whitespace-only strings are rejected; keys that are
      // not strings pass through unchanged.
      case Some(key: BsonString) if key.getValue().trim.nonEmpty => Right(BsonString(key.getValue().trim))
      case Some(key: BsonString) => Left(LogMessage.Error("Empty key field"))
      case Some(key) => Right(key)
      case None      => Left(LogMessage.Error("Missing key field"))

  def filenameExtractor(json: Json): String = {
    // A name of "Dark" gives "Dark.theme.json"; a missing or non-string name gives
    // "unknown.theme.json".
    val name = json.hcursor.downField(uniqueKey).focus.flatMap(_.asString).getOrElse("unknown")
    s"$name$extension"
  }
}
