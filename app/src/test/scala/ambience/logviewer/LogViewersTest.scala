/*
 * Starts the program with the three log-viewer modules for a signed-in user and writes documents
 * straight into the logs database. The tests then check the viewers' HTTP answers: events filtered
 * with a total count, audit records downloaded as CSV, the activity record of a 404 request, and a
 * 400 for an unreadable filter. insert forces the platform to start before it asks Elixir for the
 * MongoDB handle. query wraps a filter and a sort flag into the request body the viewers read.
 */
package ambience.logviewer

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.module.SessionDataDecoder
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/** The log viewers in the running program, over the logs database, used by a signed-in user. */
class LogViewersTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-events-log-viewer", "mod-audit-log-viewer", "mod-activity-log-viewer"))
  import platform._

  def insert(cltn: String, docs: Document*): Unit = {
    // Starting the platform first is what makes Elixir.get[MongoDB] answer.
    started
    new RichMongoCollection(Elixir.get[MongoDB].logs.getCollection(cltn)).insertManyT(docs.toList).runSyncUnsafe(10.seconds)
  }

  def query(filter: String, reverse: Boolean): Json =
    // The filter text is parsed before sending, so a malformed filter here fails the test through
    // get instead of reaching the server. The last test sends a raw string to reach the server's
    // error path.
    Json.obj("filter" -> io.circe.parser.parse(filter).toOption.get, "reverse" -> Json.fromBoolean(reverse))

  test("events are found by a filter, newest first, with the count of all matches") {
    insert("LogEvents", Document("_id" -> 1, "event" -> "login"), Document("_id" -> 2, "event" -> "other"), Document("_id" -> 3, "event" -> "login"))
    val found = json(post("/events-log-viewer/events", query("""{"event": "login"}""", reverse = true)))
    assertEquals(found.hcursor.get[Long]("total"), Right(2L))
    // Ids 1 and 3 match the login filter; with reverse = true the records come back as List(3, 1),
    // while the total still counts both.
    assertEquals(found.hcursor.downField("records").as[List[Json]].map(_.map(_.hcursor.get[Int]("_id").toOption.get)), Right(List(3, 1)))
  }

  test("the audit log downloads as CSV of the chosen columns, quoting values with commas or quotes; an unknown mime type is refused") {
    insert("LogAudit", Document("_id" -> 1, "user" -> "ann", "action" -> "said \"hi\", then left"), Document("_id" -> 2, "user" -> "bob"))
    def download(mimeType: String) = post("/audit-log-viewer/audit-download", Json.obj(
      "filter" -> Json.obj(), "reverse" -> Json.False, "limit" -> Json.True,
      "columns" -> Json.arr(Json.fromString("user"), Json.fromString("action")), "mimeType" -> Json.fromString(mimeType)))
    val csv = download("text/csv")
    assertEquals(csv.statusCode, 200)
    // The header comes first. Ann's action is wrapped in quotes, with each inner quote doubled,
    // because it holds both a comma and quotes. Bob's row has an empty action and no trailing
    // newline.
    assertEquals(csv.body, "user,action\nann,\"said \"\"hi\"\", then left\"\nbob,")
    assertEquals(download("text/plain").statusCode, 400)
  }

  test("the activity log lists a request the program answered, with the session of the signed-in user") {
    assertEquals(get("/no-such-module/page.html").statusCode, 404)
    def listed = json(post("/activity-log-viewer/activity", query("""{"request.path": "/no-such-module/page.html"}""", reverse = false)))
    val deadline = System.currentTimeMillis + 10000
    // the access is written in the background
    var found = listed
    // Polls every 200 ms for up to 10 seconds until exactly one record matches.
    while (found.hcursor.get[Long]("total") != Right(1L) && System.currentTimeMillis < deadline) { Thread.sleep(200); found = listed }
    val record = found.hcursor.downField("records").downArray
    assertEquals((record.downField("request").get[String]("method"), record.downField("response").get[Int]("statusCode")), (Right("GET"), Right(404)))
    // Everything after the first '=' in the cookie is decoded as session data, to get the session
    // id the activity record must carry.
    val session = SessionDataDecoder(cookie.dropWhile(_ != '=').tail).toOption.get.sessionId
    assertEquals(record.downField("request").get[String]("sessionId"), Right(session))
  }

  test("a filter MongoDB cannot read answers 400") {
    // The filter is sent as a JSON string holding text that is not valid JSON, instead of as an
    // object.
    val response = post("/activity-log-viewer/activity", Json.obj("filter" -> Json.fromString("{ not json"), "reverse" -> Json.False))
    assertEquals(response.statusCode, 400)
  }
}
