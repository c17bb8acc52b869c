package ambience.apieditor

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

/** The API management and the API editor in the running program, used over HTTP by a user holding mod-api and mod-api-editor. */
class APIEditorTest extends munit.FunSuite {
  val UserId = "api-user"

  lazy val cookie: String = {
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      _        <- users.insertOneT(Document("_id" -> BsonString(UserId), "name" -> BsonString(UserId), "enabled" -> BsonBoolean(true),
                    "roles" -> BsonArray(), "privileges" -> BsonArray(BsonString("mod-api"), BsonString("mod-api-editor"))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      _        <- sessions.insertOneT(Document("_id" -> BsonString("api-session"), "userId" -> BsonString(UserId),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(30.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"api-session"}""".getBytes("UTF-8"))
  }

  def request(path: String) =
    HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/$path")).header("Cookie", cookie)
  def send(r: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(r.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def post(path: String, body: String, contentType: String = "application/json"): HttpResponse[String] =
    send(request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)))
  def json(r: HttpResponse[String]): Json = parse(r.body).getOrElse(fail(s"${r.statusCode}: ${r.body}"))

  val petstore: Json = Json.obj(
    "openapi" -> Json.fromString("3.0.0"),
    "info"    -> Json.obj("title" -> Json.fromString("Pets"), "version" -> Json.fromString("1")),
    "paths"   -> Json.obj("/pets" -> Json.obj("get" -> Json.obj(
      "responses" -> Json.obj("200" -> Json.obj("description" -> Json.fromString("the pets")))))))

  test("an API is added, edited in the editor, read back and downloaded as YAML") {
    val added = post("api/add", """{"name":"pets","copyFrom":""}""")
    assertEquals(added.statusCode, 200, added.body)
    val id = json(added).hcursor.downField("_id").as[String].getOrElse(fail(added.body))

    assertEquals(post(s"api-editor/$id/file", petstore.noSpaces).statusCode, 200)
    val file = json(get(s"api-editor/$id/file"))
    assertEquals(file.hcursor.downField("api").focus, Some(petstore))

    val yaml = get(s"api/data-download/yaml/$id")
    assertEquals(yaml.statusCode, 200, yaml.body)
    assert(yaml.headers.firstValue("Content-Disposition").orElse("").contains("pets.api.yaml"), yaml.headers)
    assert(yaml.body.contains("title: Pets"), yaml.body)
  }

  test("validation against the OpenAPI 3.0 schema reports a document without paths and passes a whole one") {
    assertEquals(json(post("api-editor/validate", petstore.noSpaces)), Json.arr())
    val problems = json(post("api-editor/validate", petstore.mapObject(_.remove("paths")).noSpaces)).asArray.getOrElse(Vector.empty)
    assert(problems.exists(_.asString.exists(_.contains("paths"))), problems)
  }

  test("an uploaded YAML document is stored when it reads as OpenAPI 3 and refused when it does not") {
    def upload(name: String, data: String) = {
      val boundary = "----api-test-boundary"
      val body = s"--$boundary\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n$name\r\n" +
        s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name.api.yaml\"\r\nContent-Type: application/octet-stream\r\n\r\n" +
        data + s"\r\n--$boundary--\r\n"
      post("api/data-upload/yaml", body, s"multipart/form-data; boundary=$boundary")
    }
    val stored = upload("uploaded", "openapi: 3.0.0\ninfo:\n  title: Up\n  version: '2'\npaths: {}\n")
    assertEquals(stored.statusCode, 200, stored.body)
    assert(get("api/data").body.contains("uploaded"))
    assertEquals(upload("broken", "openapi: 3.0.0\ninfo: [1, 2]\n").statusCode, 400)
  }

  test("a test call is sent to the API and its answer passed back; an unknown method is refused") {
    def call(method: String) = post("api-editor/test", Json.obj("method" -> Json.fromString(method),
      "url" -> Json.fromString(s"http://127.0.0.1:${TestPlatform.httpPort}/test-module/hello"), "data" -> Json.fromString(""),
      "headers" -> Json.obj(), "cookies" -> Json.obj()).noSpaces)
    val answered = call("GET")
    assertEquals((answered.statusCode, answered.body), (200, "hello"))
    assertEquals(call("FETCH").statusCode, 400)
  }
}
