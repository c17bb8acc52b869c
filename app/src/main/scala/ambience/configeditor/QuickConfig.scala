/*
 * Keeps a versioned HOCON config text in the MongoDB "Config" collection, where each save inserts
 * a new document instead of updating one. get reads the enabled document with the highest version
 * and returns its version and content as JSON. post reads that same latest document, checks that
 * the body parses as HOCON, then inserts it with the next version. Parse and insert errors come
 * back as a SaveResponse with version 0 and a message, not as a failed Task.
 */
package ambience
package configeditor

import ambience.module.UserDB.User
import com.typesafe.config.ConfigFactory
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.GravityResponse
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import monix.eval.Task
import org.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}

import scala.util.{Failure, Success, Try}

object QuickConfig extends LoggingHelper2:
  val Key = "QuickConfig"

  /**
   * The collection lookup is deferred until first use, so the MongoDB instance must be registered
   * with Elixir by then.
   */
  lazy val cltn: RichMongoCollection = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Config"))

  def get(): Task[GravityResponse] =
    val tgr = getLatest().map:
      case Some(doc) =>
        // Missing fields fall back to version 0 and empty content, the same reply as when no
        // document exists.
        val version = doc.get[BsonInt32]("version").map(_.getValue).getOrElse(0)
        val content = doc.get[BsonString]("content").map(_.getValue).getOrElse("")
        GetResponse(version, content)
      case None =>
        GetResponse(0, "")
    tgr.map(gr => GravityResponse.json(gr.asJson)) // fixme error handling

  def post(user: User, body: String): Task[GravityResponse] = for
    optLatest <- getLatest()
    response  <- saveLatest(user, optLatest, body)
  yield GravityResponse.json(response.asJson)

  // Latest enabled config document, highest version first.
  def getLatest(): Task[Option[Document]] =
    val filters = Filters.and(Filters.eq("name", Key), Filters.eq("enabled", true))
    // Sorting by version descending lets firstOptionL pick the highest version among the matching
    // documents.
    val options = FindOptions(sorts = Some(Sorts.descending("version")))
    cltn.findO(filters, options).firstOptionL

  // Try parsing the input into the HOCON format.
  // If there's an error, return it to the caller.  If successful,
  // store it with an incremented version number.
  def saveLatest(user: User, optDoc: Option[Document], content: String): Task[SaveResponse] =
    // The parsed config only validates the text; the raw string is what gets stored.
    Try(ConfigFactory.parseString(content)) match
      case Success(config) =>
        doSaveLatest(user, optDoc, content)
      case Failure(ex) =>
        Task.now(SaveResponse(0, Some(ex.toString)))

  def doSaveLatest(user: User, optDoc: Option[Document], content: String): Task[SaveResponse] =
    // A latest version of 4 gives 5, and no document or no version field gives 1.
    val nextVersion: Int  = optDoc.flatMap(_.get[BsonInt32]("version").map(_.getValue)).map(_ + 1).getOrElse(1)
    val doc: Document     = Document(
      "name"      -> Key,
      "enabled"   -> true,
      "version"   -> nextVersion,
      "content"   -> content,
      "createdBy" -> user.name,
      "createdAt" -> BsonDateTime(System.currentTimeMillis)
    )
    log.info(s"${user.name} setting config with version $nextVersion")
    // Any insert error is logged and replaced by a generic message, so database details stay out
    // of the response.
    cltn.insertOneT(doc).map(_ => SaveResponse(nextVersion, None)).onErrorRecover { case ex =>
      log.error(s"Error writing to MongoDB: $ex")
      SaveResponse(0, Some("Internal error, please see server log for details"))
    }
