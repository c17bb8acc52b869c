/*
 * Stores and serves a single list of hidden module names in one document of the "Ambience"
 * collection. Both handlers share the memoized collection task and the fixed Key; GET returns the
 * stored strings as a JSON array, and POST replaces them.
 */
package ambience.lookup

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.Gravity.{Handler, OkResponse, BadRequestResponseT}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

object ModuleVisibility extends LoggingHelper2:
  import CodexFilter.Eq
  /**
   * The _id does not depend on the user, so every call reads or writes the same document.
   */
  val Key: Eq = Eq("_id", BsonString("ModuleVisibility"))

  lazy val cltnT: Task[CodexCollection] =
    // memoize runs the collection lookup once and reuses its result; lazy defers it until first
    // use.
    Elixir.get[CodexDB].getCodexCollection("Ambience").memoize

  def getModulesHidden(user: User): Handler = _ =>
    for
      cltn <- cltnT
      optDoc <- cltn.findO(Key).firstOptionL
      hidden =
        // A missing document or a missing "hidden" field both give Nil, so the response is an
        // empty array.
        optDoc.flatMap(_.get[BsonArray]("hidden")).map(_.getValues.asScala.toList).getOrElse(Nil)
      json   =
        // Non-string elements are dropped; for example, ["a", 3, "b"] becomes ["a","b"].
        Json.fromValues(hidden.collect{ case s: BsonString => Json.fromString(s.getValue) })
    yield GravityResponse.json(json)

  //------------------------------------------------------------------------
  // Gravity handler that stores the hidden modules for a user. Request body
  // is a JSON string array of hidden modules. Returns OK, or bad request if
  // the body cannot be decoded.
  //------------------------------------------------------------------------

  def postModulesHidden(user: User): Handler = GravityHelper.withJsonBody{ json => _ =>
    json.as[List[String]] match
      case Right(list) =>
        log.info(s"${user.name} setting hidden modules to: ${list.mkString(", ")}")
        val array = BsonArray.fromIterable(list.map(s => BsonString(s)))

        for
          cltn <- cltnT
          // Replaces the whole stored list rather than merging into it, and creates the document
          // if it is absent.
          _    <- cltn.upsertOneT(Key, Document("_id" -> "ModuleVisibility", "hidden" -> array))
        yield OkResponse

      // Reached when the body is not a string array, such as {"x":1}; nothing is written.
      case Left(err)   =>
        log.error(s"postModulesHidden(${user.name}, $json error: $err")
        BadRequestResponseT
  }

end ModuleVisibility
