/*
 * Checks the text-template endpoints end to end over HTTP. A session created on first use supplies
 * the cookie, send issues GET or JSON POST requests with it, and json parses replies or fails the
 * test. The single test saves a template, finds it in the listing, reads it back and deletes it,
 * so its steps must run in that order.
 */
package ambience.text.templates

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The text templates' designer and management modules in the running program, used over HTTP. */
class TextTemplatesTest extends munit.FunSuite {

  /** A user with the text-templates privilege, signed in: the cookie of their session. */
  lazy val cookie: String = {
    // Forces the test platform to start before the database is looked up, since the lookup and the
    // inserts below need the running program.
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      // The user holds only the mod-text-templates privilege and no roles, so any access it gets
      // comes from that privilege.
      _        <- users.insertOneT(Document("_id" -> BsonString("tt-user"), "name" -> BsonString("tt-user"),
                    "email" -> BsonString("tt-user@127.0.0.1"), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                    "privileges" -> BsonArray(BsonString("mod-text-templates"))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      // The session expires 3,600,000 ms, one hour, after it is written, which is long enough for
      // the suite. The cookie built below is the Base64 of a JSON object naming this session.
      _        <- sessions.insertOneT(Document("_id" -> BsonString("tt-session"), "userId" -> BsonString("tt-user"),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(10.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"tt-session"}""".getBytes("UTF-8"))
  }

  def send(path: String, body: Option[String]): HttpResponse[String] = {
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).header("Cookie", cookie)
    // The builder is changed in place by GET, header and POST, so the value of fold is not kept.
    // None makes a GET, and Some(body) makes a POST with a JSON content type.
    body.fold(b.GET())(s => b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(s)))
    TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * A body that is not JSON fails the test with its status code and text, so an error page shows
   * up in the failure message.
   */
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(_ => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)

  test("a template saved in the designer is listed and read back in management, then deleted") {
    val template = Json.obj("description" -> Json.fromString("Greeting"), "content" -> Json.fromString("Hello ${name}"))
    assertEquals(send("/text-template/welcome/file", Some(template.noSpaces)).statusCode, 200)

    // The listing must hold exactly the one id, so no other template may be stored when the test
    // starts.
    assertEquals(json(send("/text-templates/data", None)).asArray.get.flatMap(_.hcursor.get[String]("_id").toOption), Vector("welcome"))
    assertEquals(json(send("/text-template/welcome/file", None)).hcursor.get[String]("content"), Right("Hello ${name}"))

    // Deletion is a POST with an empty JSON object. Afterwards, reading the file must give 404.
    assertEquals(send("/text-templates/data-delete/welcome", Some("{}")).statusCode, 200)
    assertEquals(send("/text-template/welcome/file", None).statusCode, 404)
  }
}
